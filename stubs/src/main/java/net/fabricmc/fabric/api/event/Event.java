// Stand-in for Fabric API's Event: registered callbacks and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> callbacks = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T callback) {
        callbacks.add(callback);
    }

    public T invoker() {
        return invokerFactory.apply(callbacks);
    }
}

// Stand-in for Brigadier's CommandContext: only what the mod and the stand-in host call.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        @SuppressWarnings("unchecked") // a primitive class (int.class) is boxed first, so this is Class<V>'s wrapper
        Class<V> boxed = (Class<V>) MethodType.methodType(clazz).wrap().returnType();
        return boxed.cast(value);
    }
}

// Stand-in for Fabric API's ScreenMouseEvents: per-screen callbacks that may veto a mouse click.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, ignored -> new Event<>(callbacks -> (current, event) ->
            callbacks.stream().allMatch(callback -> callback.allowMouseClick(current, event))));
    }

    /** Host side: a screen being initialised again starts with no callbacks. */
    public static void clear(Screen screen) {
        ALLOW_MOUSE_CLICK.remove(screen);
    }

    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}

// Stand-in for Forge event bus: net.minecraftforge.eventbus.api.IEventBus, holding only what the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the listener's own type argument. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** A Class: its static @SubscribeEvent methods; any other object: its instance @SubscribeEvent methods. */
    void register(Object target);

    /** Hands the event to every listener of its type, in registration order. */
    void post(Event event);
}

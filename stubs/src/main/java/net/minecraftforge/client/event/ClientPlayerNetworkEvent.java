// Stand-in for Forge client events: net.minecraftforge.client.event.ClientPlayerNetworkEvent, holding only what the mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

// Stand-in for Forge event bus: net.minecraftforge.eventbus.api.Event, holding only what the mod calls.
package net.minecraftforge.eventbus.api;

/** The base of every event; the mod cancels none, so the stand-in keeps no cancelled state. */
public class Event {
}

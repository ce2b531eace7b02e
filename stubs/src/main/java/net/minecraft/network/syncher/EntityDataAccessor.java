// Stand-in for Minecraft entities: net.minecraft.network.syncher.EntityDataAccessor, holding only what the mod calls.
package net.minecraft.network.syncher;

/** A synched data slot: its id within the entity's class chain and the kind of value it holds. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

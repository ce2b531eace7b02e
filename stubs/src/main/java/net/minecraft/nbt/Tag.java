// Stand-in for Minecraft NBT: net.minecraft.nbt.Tag, holding only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_(); // getId: the tag type id of the binary format
}

// Stand-in for Minecraft NBT: net.minecraft.nbt.ByteTag, holding only what the mod calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    final byte value;

    ByteTag(byte value) {
        this.value = value;
    }

    Number number() { return value; }

    public byte m_7060_() { return 1; }
}

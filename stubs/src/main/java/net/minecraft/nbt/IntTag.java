// Stand-in for Minecraft NBT: net.minecraft.nbt.IntTag, holding only what the mod calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    final int value;

    IntTag(int value) {
        this.value = value;
    }

    Number number() { return value; }

    public byte m_7060_() { return 3; }
}

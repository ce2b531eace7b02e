// Stand-in for Minecraft NBT: net.minecraft.nbt.DoubleTag, holding only what the mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    Number number() { return value; }

    public byte m_7060_() { return 6; }
}

// Stand-in for Minecraft NBT: net.minecraft.nbt.FloatTag, holding only what the mod calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    final float value;

    FloatTag(float value) {
        this.value = value;
    }

    Number number() { return value; }

    public byte m_7060_() { return 5; }
}

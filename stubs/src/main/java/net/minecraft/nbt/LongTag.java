// Stand-in for Minecraft NBT: net.minecraft.nbt.LongTag, holding only what the mod calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag m_128882_(long value) { return new LongTag(value); } // valueOf

    public long m_7046_() { return value; } // getAsLong

    Number number() { return value; }

    public byte m_7060_() { return 4; }
}

// Stand-in for Minecraft NBT: net.minecraft.nbt.IntArrayTag, holding only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    final int[] value;

    IntArrayTag(int[] value) {
        this.value = value;
    }

    public byte m_7060_() { return 11; }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(value, a.value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    /**
     * Separates elements with ", " in this stub, unlike Minecraft's plain commas.
     */
    @Override
    public String toString() { return "[I;" + Arrays.toString(value).substring(1); }
}

// Stand-in for Minecraft NBT: net.minecraft.nbt.StringTag, holding only what the mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    final String value;

    StringTag(String value) {
        this.value = value;
    }

    public byte m_7060_() { return 8; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && value.equals(s.value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}

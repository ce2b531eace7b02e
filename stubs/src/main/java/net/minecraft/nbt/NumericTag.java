// Stand-in for Minecraft NBT: net.minecraft.nbt.NumericTag, the common base of the number tags, read by CompoundTag's getters.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    abstract Number number();

    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number()); }

    @Override
    public int hashCode() { return number().hashCode(); }

    @Override
    public String toString() { return String.valueOf(number()); }
}

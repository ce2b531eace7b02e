// Stand-in for Minecraft NBT: net.minecraft.nbt.CompoundTag, holding only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte m_7060_() { return 10; }

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); } // put

    public void m_128379_(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); } // putBoolean

    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); } // putInt

    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); } // putLong

    public void m_128350_(String key, float v) { tags.put(key, new FloatTag(v)); } // putFloat

    public void m_128347_(String key, double v) { tags.put(key, new DoubleTag(v)); } // putDouble

    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); } // putString

    public void m_128362_(String key, UUID id) { // putUUID, as four ints
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.value.length == 4;
    }

    public UUID m_128342_(String key) { // getUUID
        // A missing or malformed entry still yields a UUID here, where Minecraft's getUUID fails.
        int[] v = tags.get(key) instanceof IntArrayTag a && a.value.length == 4 ? a.value : new int[4];
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.number() : 0;
    }

    public boolean m_128471_(String key) { return number(key).byteValue() != 0; } // getBoolean

    public int m_128451_(String key) { return number(key).intValue(); } // getInt

    public long m_128454_(String key) { return number(key).longValue(); } // getLong

    public float m_128457_(String key) { return number(key).floatValue(); } // getFloat

    public double m_128459_(String key) { return number(key).doubleValue(); } // getDouble

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value : ""; } // getString

    public CompoundTag m_128469_(String key) { // getCompound: a fresh empty one when absent
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) { // getList of elements of the given type, else a fresh empty one
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType == type) ? l : new ListTag();
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        // Keys print in insertion order and unquoted; Minecraft sorts the keys and quotes those
        // with characters outside its plain set.
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}

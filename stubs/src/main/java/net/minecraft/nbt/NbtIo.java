// Stand-in for Minecraft NBT: net.minecraft.nbt.NbtIo: the stand-in's own binary writer and reader for saved data.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

// Layout: root type byte (10), name (UTF), payload. A compound is (type, name, payload)* then 0;
// a list is its element type, count and payloads; numbers are big-endian; strings are modified UTF-8.
public class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static void m_128944_(CompoundTag tag, File file) throws IOException { // write
        File parent = file.getAbsoluteFile().getParentFile();
        // This stub creates missing parent folders first, unlike Minecraft's NbtIo.write, which
        // fails when the folder is missing.
        if (parent != null) parent.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeByte(tag.m_7060_());
            out.writeUTF("");
            writePayload(tag, out);
        }
    }

    public static CompoundTag m_128953_(File file) throws IOException { // read, null if missing
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readByte() != 10) throw new IOException("Root tag must be a compound: " + file);
            in.readUTF();
            return (CompoundTag) readPayload((byte) 10, in, 0);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.value);
        else if (tag instanceof IntTag t) out.writeInt(t.value);
        else if (tag instanceof LongTag t) out.writeLong(t.value);
        else if (tag instanceof FloatTag t) out.writeFloat(t.value);
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value);
        else if (tag instanceof StringTag t) out.writeUTF(t.value);
        else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.value.length);
            for (int v : t.value) out.writeInt(v);
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.elementType);
            out.writeInt(t.size());
            for (Tag e : t) writePayload(e, out);
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> e : t.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                out.writeUTF(e.getKey());
                writePayload(e.getValue(), out);
            }
            out.writeByte(0);
        } else throw new IOException("Unknown tag type " + tag.m_7060_());
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        // Nesting past 512 throws IOException in this stub; Minecraft also stops at 512 but throws
        // a RuntimeException.
        if (depth > MAX_DEPTH) throw new IOException("Tag nested too deep");
        switch (type) {
            case 1: return new ByteTag(in.readByte());
            case 3: return new IntTag(in.readInt());
            case 4: return LongTag.m_128882_(in.readLong());
            case 5: return new FloatTag(in.readFloat());
            case 6: return new DoubleTag(in.readDouble());
            case 8: return new StringTag(in.readUTF());
            case 11: {
                int[] v = new int[checkedLength(in.readInt())];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case 9: {
                byte elementType = in.readByte();
                int n = checkedLength(in.readInt());
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.tags.put(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            // Short, byte-array and long-array tags (ids 2, 7 and 12) end up here as unknown in
            // this stub, unlike Minecraft, which reads them.
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    private static int checkedLength(int n) throws IOException {
        if (n < 0) throw new IOException("Negative length " + n);
        return n;
    }
}

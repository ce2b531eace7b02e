// Stand-in for Minecraft world: net.minecraft.world.level.storage.DimensionDataStorage, holding only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    /** Returns the named data, read from {@code <folder>/<name>.dat} at first access, or made new when there is no file. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) { // computeIfAbsent
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        CompoundTag root;
        try {
            root = NbtIo.m_128953_(file(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        T data = root != null ? load.apply(root.m_128469_("data")) : create.get();
        cache.put(name, data);
        return data;
    }

    /** Writes each changed data to its file. */
    public void save() {
        if (cache.values().stream().noneMatch(SavedData::m_77764_)) return;
        folder.mkdirs();
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }

    private File file(String name) {
        return new File(folder, name + ".dat");
    }
}

// Stand-in for Minecraft server: net.minecraft.server.players.PlayerList, holding only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;

/** The players online and the op list (UUID to permission level), kept in {@code ops.dat} of the world folder. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new LinkedHashMap<>();
    private final File opsFile;

    /**
     * Ops are read from an NBT file whose Ops list holds Id and Level entries; Minecraft's server
     * keeps its op list in ops.json instead.
     */
    public PlayerList(File opsFile) throws IOException {
        this.opsFile = opsFile;
        CompoundTag saved = NbtIo.m_128953_(opsFile);
        if (saved != null) {
            ListTag list = saved.m_128437_("Ops", 10);
            for (int i = 0; i < list.size(); i++) ops.put(list.m_128728_(i).m_128342_("Id"), list.m_128728_(i).m_128451_("Level"));
        }
    }

    public List<ServerPlayer> m_11314_() { // getPlayers
        return players;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName (case-insensitive)
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public void add(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /**
     * Minecraft's op takes no level and gives the server's configured op level, then saves at
     * once; here the caller picks the level and nothing is written until saveOps.
     */
    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** The profile's op level, 0 when not an op. */
    public int permissionLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void saveOps() throws IOException {
        ListTag list = new ListTag();
        ops.forEach((id, level) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128405_("Level", level);
            list.add(entry);
        });
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("Ops", list);
        opsFile.getParentFile().mkdirs();
        NbtIo.m_128944_(saved, opsFile);
    }
}

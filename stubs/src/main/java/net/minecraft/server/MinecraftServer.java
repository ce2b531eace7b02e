// Stand-in for Minecraft server: net.minecraft.server.MinecraftServer, holding only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The server: overworld, nether and end saved under one world folder, the player list and the commands (whose
 * RegisterCommandsEvent it posts). Build it after the mod's registration, so saved entities find their types.
 */
public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldFolder) throws IOException {
        File root = worldFolder.toFile();
        this.playerList = new PlayerList(new File(root, "ops.dat"));
        for (ResourceKey<Level> key : java.util.List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            String id = key.m_135782_().toString();
            File folder = new File(root, id.substring(id.indexOf(':') + 1));
            File data = key == Level.f_46428_ ? new File(root, "data") : new File(folder, "data");
            levels.put(key, new ServerLevel(this, key, folder, data));
        }
        for (ServerLevel level : levels.values()) level.loadLevel();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    public Iterable<ServerLevel> m_129785_() { // getAllLevels
        return levels.values();
    }

    public ServerLevel m_129783_() { // overworld
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) { // getLevel
        return levels.get(key);
    }

    public PlayerList m_6846_() { // getPlayerList
        return playerList;
    }

    public Commands m_129892_() { // getCommands
        return commands;
    }

    /** The op level of a player's profile (0 when not an op). */
    public int permissionLevel(GameProfile profile) {
        return playerList.permissionLevel(profile);
    }

    /** The console: prints the line. */
    @Override
    public void m_213846_(Component message) { // sendSystemMessage
        System.out.println(message.getString());
    }

    /** One server tick: ServerTickEvent START, each level between LevelTickEvent START and END, ServerTickEvent END. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Writes every level (blocks, entities, time, saved data) and the op list. */
    public void saveAll() throws IOException {
        for (ServerLevel level : levels.values()) level.saveLevel();
        playerList.saveOps();
    }

    /** Posts ServerStoppingEvent, saves, then unloads the levels (LevelEvent.Unload). */
    public void stop() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
    }
}

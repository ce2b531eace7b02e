// Stand-in for Minecraft server: net.minecraft.server.level.ServerPlayer, holding only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection
    private final List<String> chatLines = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { // serverLevel
        return (ServerLevel) m_9236_();
    }

    /** A chat line to this player: printed on stdout as "[chat] text" and kept in {@link #chatLines()}. */
    @Override
    public void m_213846_(Component message) { // sendSystemMessage
        String line = message.getString();
        chatLines.add(line);
        System.out.println("[chat] " + line);
    }

    /** Host helper: every chat line this player got, oldest first. */
    public List<String> chatLines() {
        return chatLines;
    }

    @Override
    protected int permissionLevel() {
        return f_8924_.permissionLevel(m_36316_());
    }
}

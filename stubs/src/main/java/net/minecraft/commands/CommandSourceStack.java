// Stand-in for Minecraft commands: net.minecraft.commands.CommandSourceStack, holding only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    @Nullable private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Feedback to this source. The host has no other operators to echo broadcast feedback to. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { // sendSuccess
        source.m_213846_(message.get());
    }

    public void m_81352_(Component message) { // sendFailure, in red
        // The message is rebuilt from getString(), so its own styles and click or hover events are
        // lost, and it is always sent; Minecraft copies the component, adds red, and skips sources
        // that are silent or refuse failures.
        source.m_213846_(Component.m_237113_(message.getString()).m_130940_(ChatFormatting.RED));
    }

    public boolean m_6761_(int level) { // hasPermission
        return permission >= level;
    }

    public ServerLevel m_81372_() { return level; } // getLevel
    public MinecraftServer m_81377_() { return server; } // getServer
    @Nullable public Entity m_81373_() { return entity; } // getEntity
    public String m_81368_() { return textName; } // getTextName
    public Vec3 m_81371_() { return position; } // getPosition
}

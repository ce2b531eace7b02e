// Stand-in for Minecraft commands: net.minecraft.commands.CommandSource, whatever receives a command's replies.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message); // sendSystemMessage
}

// Stand-in for Minecraft commands: net.minecraft.commands.arguments.EntityArgument, holding only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.Collection;
import java.util.List;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91460_() { // entities
        return new EntityArgument(false, false);
    }

    public static EntityArgument m_91466_() { // player
        return new EntityArgument(true, true);
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException { // getEntities
        List<Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return entities;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException { // getPlayer
        // This takes the first player among the matches and passes over non-players; Minecraft's
        // getPlayer fails with "No player was found" unless exactly one player matches.
        for (Entity entity : context.getArgument(name, EntitySelector.class).findEntities(context.getSource())) {
            if (entity instanceof ServerPlayer player) return player;
        }
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (playersOnly && selector.includesNonPlayers()) {
            reader.setCursor(start);
            throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
        }
        if (single && selector.allowsMany()) {
            reader.setCursor(start);
            throw reader.error("Only one " + (playersOnly ? "player" : "entity")
                    + " is allowed, but the provided selector allows more than one");
        }
        return selector;
    }
}

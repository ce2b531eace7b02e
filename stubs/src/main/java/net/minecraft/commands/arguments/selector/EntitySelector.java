// Stand-in for Minecraft commands: net.minecraft.commands.arguments.selector.EntitySelector, holding only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A parsed `@s`, `@p`, `@a`, `@e` (optionally `[type=<id>]`) or player name, resolved when the command runs. */
public class EntitySelector {
    private final char kind; // 's', 'p', 'a', 'e', or 0 for a player name
    @Nullable private final String playerName;
    @Nullable private final String typeId; // "namespace:path"

    private EntitySelector(char kind, @Nullable String playerName, @Nullable String typeId) {
        this.kind = kind;
        this.playerName = playerName;
        this.typeId = typeId;
    }

    public boolean allowsMany() { return kind == 'a' || kind == 'e'; }

    public boolean includesNonPlayers() {
        return kind == 'e' && !"minecraft:player".equals(typeId);
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readWord();
            // Minecraft also accepts an entity UUID here, but a UUID is longer than 16 characters,
            // so this stub refuses it.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            return new EntitySelector((char) 0, name, null);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.peek() : ' ';
        // This stub knows only @s, @p, @a and @e; Minecraft also has @r for a random player.
        if ("spae".indexOf(kind) < 0) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + reader.peekWord() + "'");
        }
        reader.skip();
        String typeId = null;
        if (reader.canRead() && reader.peek() == '[') {
            int close = reader.getString().indexOf(']', reader.getCursor());
            if (close < 0) {
                reader.setCursor(reader.getString().length());
                throw reader.error("Expected end of options");
            }
            String options = reader.getString().substring(reader.getCursor() + 1, close);
            for (String option : options.split(",")) {
                if (option.isBlank()) continue;
                int equals = option.indexOf('=');
                String name = (equals < 0 ? option : option.substring(0, equals)).trim();
                // Any option but type is refused here, and a negated type such as "!zombie"
                // becomes an id that never matches; Minecraft takes negation and options such as
                // limit, sort, distance, name and tag.
                if (!name.equals("type") || equals < 0) {
                    throw reader.error("Unknown option '" + name + "'");
                }
                String id = option.substring(equals + 1).trim();
                typeId = id.contains(":") ? id : "minecraft:" + id;
            }
            reader.setCursor(close + 1);
        }
        return new EntitySelector(kind, null, typeId);
    }

    /**
     * This stub checks no permission; Minecraft refuses @-selectors to a source below permission
     * level 2.
     */
    public List<Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case 0 -> {
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(playerName); // getPlayerList, getPlayerByName
                if (player != null) found.add(player);
            }
            case 's' -> {
                if (source.m_81373_() != null) found.add(source.m_81373_());
            }
            case 'p' -> {
                Vec3 origin = source.m_81371_();
                source.m_81372_().m_6907_().stream() // players
                        .filter(this::typeMatches)
                        .min(Comparator.comparingDouble(player -> player.m_20182_().m_82557_(origin)))
                        .ifPresent(found::add);
                return found;
            }
            case 'a' -> found.addAll(source.m_81377_().m_6846_().m_11314_()); // getPlayers
            default -> {
                for (ServerLevel level : source.m_81377_().m_129785_()) found.addAll(level.allEntities()); // getAllLevels
            }
        }
        found.removeIf(entity -> !typeMatches(entity));
        return found;
    }

    private boolean typeMatches(Entity entity) {
        return typeId == null || typeId.equals(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())));
    }
}

// Stand-in for the Minecraft client with its integrated server: loads the mod, runs the world, one local player and typed lines.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * One run of the game as single player: the mod is loaded once per process (as Forge does at launch), then a
 * server on a world folder with one local player joining. Lines run on the calling thread, which is the
 * server thread; {@link Main} drives it at 20 ticks a second, tests call {@link #run} and {@link #tick}.
 */
public final class StandInHost {
    public static final String PLAYER_NAME = "Player";
    private static final int RESPAWN_DELAY_TICKS = 20;
    private static final double WALK_SPEED = 0.216D; // blocks a tick, about a player's walking speed
    private static StandInModLoader loader;

    private final MinecraftServer server;
    private final Minecraft minecraft;
    private ServerPlayer player;
    private int deadTicks;
    private boolean stopped;

    private StandInHost(Path world) throws IOException {
        boolean newWorld = !Files.exists(world.resolve("ops.dat"));
        Files.createDirectories(world);
        server = new MinecraftServer(world);
        minecraft = Minecraft.m_91087_();
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        // A single-player world with cheats: the local player starts with permission level 2.
        if (newWorld) server.m_6846_().op(profile, 2);
        join(profile, server.m_129783_(), GameType.SURVIVAL);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Starts the game on a world folder; a development run sets FMLEnvironment.production to false. */
    public static synchronized StandInHost start(Path world, boolean development) {
        FMLEnvironment.production = !development;
        if (loader == null) {
            loader = StandInModLoader.load(StandInModLoader.modRoot(), Dist.CLIENT);
            loader.attributes().forEach(DefaultAttributes::put);
            Minecraft.start().createEntityRenderers(loader.renderers());
        }
        var refused = NetworkRegistry.checkVersions();
        if (!refused.isEmpty()) throw new IllegalStateException("Network channels refused at join: " + refused);
        try {
            return new StandInHost(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void join(GameProfile profile, ServerLevel level, GameType mode) {
        player = new ServerPlayer(server, level, profile);
        player.setGameMode(mode);
        // The spawn is always the top motion-blocking block of column 0, 0, unlike vanilla, which
        // uses the level's shared spawn point with a random spread, or a set respawn point on
        // respawn.
        BlockPos spawn = new BlockPos(0, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(player);
        server.m_6846_().add(player);
        minecraft.followServerPlayer(player); // the client has the level and player before any packet of the play phase
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs the given number of game ticks: server (not while paused), packets to the client, client tick, one frame. */
    public void tick(int count) {
        for (int i = 0; i < count && !stopped; i++) {
            if (!minecraft.m_91104_()) { // the game menu in single player pauses the integrated server
                server.tickServer();
                // Vanilla waits for the player to click Respawn on the death screen; here the
                // respawn happens by itself once the player has been dead for RESPAWN_DELAY_TICKS
                // unpaused ticks.
                if (player.m_21224_() && ++deadTicks >= RESPAWN_DELAY_TICKS) respawn();
            }
            SimpleChannel.deliverToClient(player);
            minecraft.tick(player);
            // Vanilla draws several frames per tick with varying partial ticks; here exactly one
            // frame follows each tick, always at partial tick 0.
            minecraft.renderFrame(0.0F);
        }
    }

    /** The player clicks "Respawn": a new player object at the world spawn. */
    private void respawn() {
        deadTicks = 0;
        player.m_9236_().removeEntity(player);
        server.m_6846_().remove(player);
        join(player.m_36316_(), server.m_129783_(), player.gameMode());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** Runs a typed line: "/..." as the local player's chat command, anything else from the console. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || stopped) return;
        boolean chat = line.startsWith("/");
        String command = chat ? line.substring(1) : line;
        // Vanilla's console source sits at the world spawn; this one takes the player's position.
        CommandSourceStack source = chat ? player.m_20203_() : new CommandSourceStack(server, player.m_20182_(),
                server.m_129783_(), 4, "Server", Component.m_237113_("Server"), server, null);
        String[] words = command.split("\\s+");
        try {
            if (!runHostCommand(source, words)) server.m_129892_().m_230957_(source, command);
        } catch (IllegalArgumentException | IOException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
    }

    /** The host's own vanilla-like commands; false when the line is not one of them. */
    private boolean runHostCommand(CommandSourceStack source, String[] words) throws IOException {
        String name = words[0];
        if (!java.util.Set.of("setblock", "fill", "tp", "walk", "time", "gamemode", "kill", "op", "deop", "sleep", "wake", "pause",
                "resume", "tick", "stop").contains(name)) {
            return false;
        }
        // One level-2 check covers every host command, while vanilla asks level 3 for op and deop
        // and level 4 for stop.
        if (!source.m_6761_(2)) {
            source.m_81352_(Component.m_237113_("Unknown or incomplete command, see below for error"));
            return true;
        }
        switch (name) {
            case "setblock" -> {
                need(words, 5);
                BlockPos pos = position(words, 1);
                player.m_9236_().m_46597_(pos, BlockState.parse(words[4]));
                tell(source, "Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
            }
            case "fill" -> {
                need(words, 8);
                BlockPos from = position(words, 1);
                BlockPos to = position(words, 4);
                BlockState state = BlockState.parse(words[7]);
                int count = 0;
                // There is no limit on the block count here, unlike vanilla fill, which refuses
                // too large a region.
                for (BlockPos pos : BlockPos.m_121940_(from, to)) {
                    player.m_9236_().m_46597_(pos, state);
                    count++;
                }
                tell(source, "Successfully filled " + count + " block(s)");
            }
            case "tp" -> teleport(source, words);
            case "walk" -> {
                need(words, 3);
                walk(coordinate(words[1], player.m_20185_()), coordinate(words[2], player.m_20189_()));
                tell(source, "Walked to " + player.m_20185_() + ", " + player.m_20189_());
            }
            case "time" -> {
                need(words, 3);
                // Only words[2] is read, so "time add 100" or "time query day" sets the time,
                // unlike vanilla, where add adds and query reports.
                long time = switch (words[2]) {
                    case "day" -> 1000L;
                    case "noon" -> 6000L;
                    case "night" -> 13000L;
                    case "midnight" -> 18000L;
                    default -> Long.parseLong(words[2]);
                };
                for (ServerLevel level : server.m_129785_()) level.m_8615_(time);
                tell(source, "Set the time to " + time);
            }
            case "gamemode" -> {
                need(words, 2);
                player.setGameMode(GameType.valueOf(words[1].toUpperCase(java.util.Locale.ROOT)));
                tell(source, "Set own game mode to " + words[1]);
            }
            case "kill" -> {
                // This always kills the local player, even from the console, where vanilla's kill
                // with no target fails for want of an entity.
                player.m_6074_();
                tell(source, "Killed " + PLAYER_NAME);
            }
            case "op", "deop" -> {
                need(words, 2);
                ServerPlayer target = server.m_6846_().m_11255_(words[1]);
                if (target == null) throw new IllegalArgumentException("That player does not exist");
                if (name.equals("op")) server.m_6846_().op(target.m_36316_(), 4);
                else server.m_6846_().deop(target.m_36316_());
                tell(source, "Made " + words[1] + (name.equals("op") ? " a server operator" : " no longer a server operator"));
            }
            case "sleep" -> {
                need(words, 4);
                sleep(source, position(words, 1));
            }
            case "wake" -> {
                if (player.m_5803_()) player.m_5796_();
                tell(source, PLAYER_NAME + " is awake");
            }
            case "pause" -> {
                minecraft.f_91080_ = new Screen(true); // the game menu
                tell(source, "Opened the game menu");
            }
            case "resume" -> {
                minecraft.f_91080_ = null;
                tell(source, "Closed the game menu");
            }
            case "tick" -> {
                need(words, 2);
                tick(Integer.parseInt(words[1]));
            }
            default -> stop();
        }
        return true;
    }

    /** The player uses the bed at pos, as a click on either of its halves does: lies down on its head half and sleeps. */
    private void sleep(CommandSourceStack source, BlockPos pos) {
        BlockState state = player.m_9236_().m_8055_(pos);
        if (!(state.m_60734_() instanceof BedBlock)) {
            player.m_213846_(Component.m_237113_("There is no bed at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()));
            return;
        }
        // Nothing here checks the time of day, nearby monsters or distance, as vanilla bed use
        // does before sleeping.
        BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? pos : pos.m_121945_(state.m_61143_(BedBlock.FACING));
        player.m_5802_(head);
        tell(source, PLAYER_NAME + " is sleeping in the bed at " + head.m_123341_() + ", " + head.m_123342_() + ", " + head.m_123343_());
    }

    private void teleport(CommandSourceStack source, String[] words) {
        int first = 1;
        ServerLevel target = player.m_284548_();
        // Vanilla tp takes no dimension name; changing dimension there needs "execute in".
        if (words.length > 1 && !words[1].matches("~?-?[0-9.]*")) {
            need(words, 5);
            String id = words[1].contains(":") ? words[1] : "minecraft:" + words[1];
            target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id)));
            if (target == null) throw new IllegalArgumentException("Unknown dimension " + id);
            first = 2;
        } else {
            need(words, 4);
        }
        Vec3 to = new Vec3(coordinate(words[first], player.m_20185_()), coordinate(words[first + 1], player.m_20186_()),
                coordinate(words[first + 2], player.m_20189_()));
        if (player.m_5803_()) player.m_5796_(); // a teleport gets the player out of bed
        ServerLevel from = player.m_284548_();
        if (target != from) {
            from.removeEntity(player);
            player.setLevel(target);
            player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            target.m_7967_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        } else {
            player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            if (words.length >= 6) { // tp x y z yaw pitch
                player.m_146922_((float) coordinate(words[4], player.m_146908_()));
                player.m_146926_((float) coordinate(words[5], player.m_146909_()));
            }
            MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(player));
        }
        tell(source, "Teleported " + PLAYER_NAME + " to " + to.f_82479_ + ", " + to.f_82480_ + ", " + to.f_82481_);
    }

    /** The player walks (no teleport) to x, z at walking speed, a step each tick, as held movement keys do. */
    private void walk(double x, double z) {
        for (int i = 0; i < 10_000 && !stopped; i++) {
            double dx = x - player.m_20185_();
            double dz = z - player.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < 0.01D) return;
            double step = Math.min(WALK_SPEED, distance) / distance;
            player.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
            Vec3 before = player.m_20182_();
            player.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(dx * step, 0.0D, dz * step));
            tick(1);
            if (player.m_20182_().m_82557_(before) < 1.0E-8D) return; // blocked
        }
    }

    /** Logout, stopping events, save; the host ends. */
    public void stop() throws IOException {
        if (stopped) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_9236_().removeEntity(player);
        server.m_6846_().remove(player);
        minecraft.followServerPlayer(null);
        server.stop();
        stopped = true;
    }

    private static void need(String[] words, int count) {
        if (words.length < count) throw new IllegalArgumentException("Unknown or incomplete command: " + String.join(" ", words));
    }

    private BlockPos position(String[] words, int first) {
        return BlockPos.m_274561_(coordinate(words[first], player.m_20185_()), coordinate(words[first + 1], player.m_20186_()),
                coordinate(words[first + 2], player.m_20189_()));
    }

    /** A number, or "~"/"~n" relative to the player. */
    private static double coordinate(String word, double relativeTo) {
        if (word.startsWith("~")) return relativeTo + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0.0D);
        return Double.parseDouble(word);
    }

    private static void tell(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), true);
    }
}

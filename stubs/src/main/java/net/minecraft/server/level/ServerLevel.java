// Stand-in for Minecraft server: net.minecraft.server.level.ServerLevel, holding only what the mod calls.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerLevel extends Level {
    private static final int PARTICLE_LOG_LIMIT = 4096;

    private final MinecraftServer server;
    private final File folder;
    private final DimensionDataStorage dataStorage;
    /** Particles sent, newest last (the oldest are dropped past {@link #PARTICLE_LOG_LIMIT}). */
    public final Deque<SentParticles> particles = new ArrayDeque<>();

    /** One particle send: to every player of the level when {@code receiver} is null. */
    public record SentParticles(ParticleOptions options, double x, double y, double z, int count,
                                double dx, double dy, double dz, double speed, ServerPlayer receiver) {
    }

    /** A level of the server saved in {@code folder}; its saved data lives in {@code dataFolder}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File folder, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer m_7654_() { // getServer
        return server;
    }

    public DimensionDataStorage m_8895_() { // getDataStorage
        return dataStorage;
    }

    public List<ServerPlayer> m_6907_() { // players
        // Builds a new list from the entities on each call, unlike Minecraft, which returns the
        // level's own player list.
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity m_8791_(UUID id) { // getEntity
        for (Entity entity : allEntities()) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public void m_8615_(long time) { // setDayTime
        this.dayTime = time;
    }

    /** Sends particles to each player of the level; returns how many players got them. */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) { // sendParticles
        // Records the send in particles instead of sending packets, and records it even when no
        // player is in range.
        log(new SentParticles(options, x, y, z, count, dx, dy, dz, speed, null));
        int sent = 0;
        for (ServerPlayer player : m_6907_()) if (inParticleRange(player, false, x, y, z)) sent++;
        return sent;
    }

    /** Sends particles to one player when within 32 blocks (512 when {@code longDistance}). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T options, boolean longDistance,
                                                       double x, double y, double z, int count,
                                                       double dx, double dy, double dz, double speed) { // sendParticles
        if (player.m_9236_() != this || !inParticleRange(player, longDistance, x, y, z)) return false;
        log(new SentParticles(options, x, y, z, count, dx, dy, dz, speed, player));
        return true;
    }

    private static boolean inParticleRange(ServerPlayer player, boolean longDistance, double x, double y, double z) {
        double range = longDistance ? 512.0D : 32.0D;
        // Measures from the player's exact position, unlike Minecraft, which measures from the
        // centre of the player's block, so results near the edge of the range can differ.
        double ddx = player.m_20185_() - x, ddy = player.m_20186_() - y, ddz = player.m_20189_() - z;
        return ddx * ddx + ddy * ddy + ddz * ddz < range * range;
    }

    private void log(SentParticles sent) {
        particles.addLast(sent);
        while (particles.size() > PARTICLE_LOG_LIMIT) particles.removeFirst();
    }

    /**
     * One server tick of this level: time advances, due block ticks run, then each entity in a loaded chunk ticks
     * (players between PlayerTickEvent START and END), then removed entities leave.
     */
    public void tick() {
        gameTime++;
        // Day time always advances in this stub; Minecraft advances it only while the
        // doDaylightCycle rule is on.
        dayTime++;
        runScheduledTicks();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.m_213877_()) continue;
            if (entity instanceof Player player) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                player.m_8119_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            } else if (m_46805_(BlockPos.m_274561_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()))) {
                entity.m_8119_();
            }
        }
        for (Entity entity : new ArrayList<>(entities.values())) if (entity.m_213877_()) removeEntity(entity);
    }

    private void runScheduledTicks() {
        List<Map.Entry<Long, ScheduledTick>> due = new ArrayList<>();
        for (Iterator<Map.Entry<Long, ScheduledTick>> it = scheduledTicks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, ScheduledTick> entry = it.next();
            if (entry.getValue().dueTime() <= gameTime) {
                due.add(entry);
                it.remove();
            }
        }
        for (Map.Entry<Long, ScheduledTick> entry : due) {
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            BlockState state = m_8055_(pos);
            if (state.m_60713_(entry.getValue().block()) && m_46805_(pos)) {
                state.m_60734_().m_213897_(state, this, pos, random);
            }
        }
    }

    /** Writes level.dat (time), blocks.dat (blocks that differ from the flat layout), entities.dat (all but players) and the saved data. */
    public void saveLevel() throws IOException {
        folder.mkdirs();
        CompoundTag level = new CompoundTag();
        level.m_128356_("GameTime", gameTime);
        level.m_128356_("DayTime", dayTime);
        NbtIo.m_128944_(level, new File(folder, "level.dat"));

        ListTag blocks = new ListTag();
        changedBlocks.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", pos);
            entry.m_128359_("State", state.toString());
            blocks.add(entry);
        });
        CompoundTag blockRoot = new CompoundTag();
        blockRoot.m_128365_("Blocks", blocks);
        NbtIo.m_128944_(blockRoot, new File(folder, "blocks.dat"));

        ListTag saved = new ListTag();
        for (Entity entity : allEntities()) {
            if (entity instanceof Player) continue;
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (id == null) continue;
            CompoundTag entry = entity.m_20240_(new CompoundTag());
            entry.m_128359_("id", id.toString());
            saved.add(entry);
        }
        CompoundTag entityRoot = new CompoundTag();
        entityRoot.m_128365_("Entities", saved);
        NbtIo.m_128944_(entityRoot, new File(folder, "entities.dat"));

        dataStorage.save();
    }

    /** Reads back what {@link #saveLevel()} wrote; loaded entities join through addFreshEntity. Missing files leave the level new. */
    public void loadLevel() throws IOException {
        CompoundTag level = NbtIo.m_128953_(new File(folder, "level.dat"));
        if (level != null) {
            gameTime = level.m_128454_("GameTime");
            dayTime = level.m_128454_("DayTime");
        }
        CompoundTag blockRoot = NbtIo.m_128953_(new File(folder, "blocks.dat"));
        if (blockRoot != null) {
            ListTag blocks = blockRoot.m_128437_("Blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag entry = blocks.m_128728_(i);
                m_7731_(BlockPos.m_122022_(entry.m_128454_("Pos")), BlockState.parse(entry.m_128461_("State")), 2);
            }
        }
        CompoundTag entityRoot = NbtIo.m_128953_(new File(folder, "entities.dat"));
        if (entityRoot != null) {
            ListTag saved = entityRoot.m_128437_("Entities", 10);
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag entry = saved.m_128728_(i);
                String id = entry.m_128461_("id");
                int colon = id.indexOf(':');
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(
                        new ResourceLocation(id.substring(0, colon), id.substring(colon + 1)));
                if (type == null) continue;
                Entity entity = type.m_20615_(this);
                if (entity == null) continue;
                entity.m_20258_(entry);
                m_7967_(entity);
            }
        }
    }
}

// Stand-in for Minecraft world: net.minecraft.world.level.Level, holding only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A flat level: dirt from the bottom, grass on top at {@link #GROUND_TOP}, air above. Only blocks that differ
 * from that layout are stored. Entities are kept by id; chunks count as loaded within {@link #VIEW_DISTANCE} chunks of a
 * player in this level.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = dimensionKey("overworld"); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = dimensionKey("the_nether"); // NETHER
    public static final ResourceKey<Level> f_46430_ = dimensionKey("the_end"); // END
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320; // exclusive
    public static final int GROUND_TOP = 64;
    public static final int VIEW_DISTANCE = 10; // chunks
    public static final int DAY_LENGTH = 24000;

    public final boolean f_46443_; // isClientSide
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder border = new WorldBorder();
    protected final RandomSource random;
    protected long gameTime;
    protected long dayTime;
    /** Blocks that differ from the flat layout, by packed position. */
    protected final Map<Long, BlockState> changedBlocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, Integer> lightEmitters = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /** Scheduled block ticks: packed position to (block, due game time). */
    protected final Map<Long, ScheduledTick> scheduledTicks = new LinkedHashMap<>();

    protected record ScheduledTick(Block block, long dueTime) {
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.dimensionType = new DimensionType(dimension == f_46428_);
        this.random = RandomSource.m_216335_(dimension.m_135782_().hashCode());
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    public ResourceKey<Level> m_46472_() { // dimension
        return dimension;
    }

    public DimensionType m_6042_() { // dimensionType
        return dimensionType;
    }

    public WorldBorder m_6857_() { // getWorldBorder
        return border;
    }

    // ---- time

    public long m_46467_() { // getGameTime
        return gameTime;
    }

    public long m_46468_() { // getDayTime
        return dayTime;
    }

    /** Day from sunrise (time of day 23000) to dusk (13000). */
    public boolean isDay() {
        long t = Math.floorMod(dayTime, DAY_LENGTH);
        return t < 13000 || t >= 23000;
    }

    // ---- blocks

    public int m_141937_() { // getMinBuildHeight
        return MIN_Y;
    }

    public int m_151558_() { // getMaxBuildHeight
        return MAX_Y;
    }

    public boolean m_151570_(BlockPos pos) { // isOutsideBuildHeight
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    /** The flat layout's block at a height. */
    public static BlockState flatState(int y) {
        if (y < MIN_Y || y > GROUND_TOP) return Blocks.AIR.m_49966_();
        return y == GROUND_TOP ? Blocks.GRASS_BLOCK.m_49966_() : Blocks.DIRT.m_49966_();
    }

    public BlockState m_8055_(BlockPos pos) { // getBlockState
        if (m_151570_(pos)) return Blocks.AIR.m_49966_();
        BlockState changed = changedBlocks.get(pos.m_121878_());
        return changed != null ? changed : flatState(pos.m_123342_());
    }

    /** Stores the state; calls the new block's onPlace on the server. Returns false outside the build height or when nothing changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (m_151570_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long key = pos.m_121878_();
        if (state == flatState(pos.m_123342_())) changedBlocks.remove(key);
        else changedBlocks.put(key, state);
        columnTop.merge(columnKey(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        int emission = state.lightEmission();
        if (emission > 0) lightEmitters.put(key, emission);
        else lightEmitters.remove(key);
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, false);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { // setBlockAndUpdate
        return m_7731_(pos, state, 3);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) { // removeBlock
        return m_7731_(pos, Blocks.AIR.m_49966_(), 3 | (moving ? 64 : 0));
    }

    /** Ticks the block at the position after the delay if it is still that block (run by the server level). */
    public void m_186460_(BlockPos pos, Block block, int delay) { // scheduleTick
        scheduledTicks.putIfAbsent(pos.m_121878_(), new ScheduledTick(block, gameTime + delay));
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /** The y just above the highest block of the column that the heightmap type counts. */
    public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight
        int top = Math.max(GROUND_TOP, columnTop.getOrDefault(columnKey(x, z), MIN_Y));
        for (int y = Math.min(top, MAX_Y - 1); y >= MIN_Y; y--) {
            if (type.isOpaque().test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** Sky light: 15 where the sky is seen in a sky-lit dimension, less 11 at night. */
    private int skyLight(BlockPos pos) {
        if (!dimensionType.f_223549_() || !canSeeSky(pos)) return 0;
        return isDay() ? 15 : 4;
    }

    /** Block light: each emitting block's level less one per block of distance. */
    private int blockLight(BlockPos pos) {
        int best = 0;
        for (Map.Entry<Long, Integer> emitter : lightEmitters.entrySet()) {
            BlockPos source = BlockPos.m_122022_(emitter.getKey());
            int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                    + Math.abs(source.m_123343_() - pos.m_123343_());
            best = Math.max(best, emitter.getValue() - distance);
        }
        return best;
    }

    public int m_46803_(BlockPos pos) { // getMaxLocalRawBrightness
        return Math.max(skyLight(pos), blockLight(pos));
    }

    // ---- chunks

    public boolean m_7232_(int chunkX, int chunkZ) { // hasChunk
        for (Entity entity : entities.values()) {
            if (!(entity instanceof Player) || entity.m_213877_()) continue;
            int px = ((int) Math.floor(entity.m_20185_())) >> 4;
            int pz = ((int) Math.floor(entity.m_20189_())) >> 4;
            if (Math.abs(px - chunkX) <= VIEW_DISTANCE && Math.abs(pz - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    public boolean m_46805_(BlockPos pos) { // hasChunkAt
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean m_46749_(BlockPos pos) { // isLoaded
        return !m_151570_(pos) && m_46805_(pos);
    }

    // ---- collisions

    /** Each block's collision shape (placed at its position) that meets the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) { // getBlockCollisions
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_) - 1, y0 = (int) Math.floor(box.f_82289_) - 1, z0 = (int) Math.floor(box.f_82290_) - 1;
        int x1 = (int) Math.floor(box.f_82291_), y1 = (int) Math.floor(box.f_82292_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, MIN_Y); y <= Math.min(y1, MAX_Y - 1); y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
                    if (shape.m_83281_()) continue;
                    VoxelShape placed = shape.move(x, y, z);
                    if (placed.boxes().stream().anyMatch(part -> part.m_82381_(box))) shapes.add(placed);
                }
            }
        }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) { // noCollision
        return !m_186434_(entity, box).iterator().hasNext() && m_6857_().m_61935_(box);
    }

    public boolean m_45772_(AABB box) { // noCollision
        return m_45756_(null, box);
    }

    // ---- entities

    public Entity m_6815_(int id) { // getEntity
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** Live entities of this level. */
    public Collection<Entity> allEntities() {
        return entities.values().stream().filter(e -> !e.m_213877_()).toList();
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) { // getEntities
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { // getEntitiesOfClass (no spectators)
        List<T> found = new ArrayList<>();
        for (Entity entity : m_6249_(null, box, e -> !e.m_5833_())) {
            if (type.isInstance(entity)) found.add(type.cast(entity));
        }
        return found;
    }

    /** Adds the entity and posts its EntityJoinLevelEvent; false when it is already in. */
    public boolean m_7967_(Entity entity) { // addFreshEntity
        if (entities.containsKey(entity.m_19879_())) return false;
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Takes the entity out of this level now (removal, logout, dimension change) and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_()) != null) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }
}

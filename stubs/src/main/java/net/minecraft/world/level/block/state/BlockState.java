// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.BlockState, holding only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockTagData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties; states are shared, so == compares them. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    public Block m_60734_() { // getBlock
        return block;
    }

    public boolean m_60713_(Block other) { // is
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) { // is(tag)
        // Membership is read from tag JSON files on the classpath, not from tags bound to the
        // block when data packs load in Minecraft.
        return BlockTagData.contains(tag, id());
    }

    public boolean m_60795_() { // isAir
        return block instanceof AirBlock;
    }

    public FluidState m_60819_() { // getFluidState
        return block.m_5888_(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { // setValue
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (current.equals(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState next = definition.state(changed);
        if (next == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        return next;
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { // getCollisionShape
        return block.hasCollision ? outlineShape(level, pos) : Shapes.m_83040_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) { // isFaceSturdy
        return m_60812_(level, pos).coversFace(side);
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) { // isSolidRender
        return block.canOcclude && outlineShape(level, pos).isFullBlock();
    }

    /** The block's own shape (what an outline clip tests). */
    public VoxelShape outlineShape(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.empty());
    }

    /** Block light this state gives off, 0 to 15. */
    public int lightEmission() {
        return block.lightEmission.applyAsInt(this);
    }

    /** Whether the state stops movement (what the motion-blocking heightmaps count). */
    public boolean blocksMotion() {
        return block.hasCollision && !m_60795_();
    }

    public ResourceLocation id() {
        return BuiltInRegistries.f_256975_.m_7981_(block);
    }

    /** Reads {@code ns:name[prop=value,...]} (namespace defaults to minecraft) into a state. */
    public static BlockState parse(String text) {
        String trimmed = text.trim();
        int bracket = trimmed.indexOf('[');
        String name = bracket < 0 ? trimmed : trimmed.substring(0, bracket);
        int colon = name.indexOf(':');
        ResourceLocation id = colon < 0 ? new ResourceLocation("minecraft", name)
                : new ResourceLocation(name.substring(0, colon), name.substring(colon + 1));
        Block block = Blocks.byId(id);
        if (block == null) throw new IllegalArgumentException("Unknown block type '" + name + "'");
        BlockState state = block.m_49966_();
        if (bracket < 0) return state;
        if (!trimmed.endsWith("]")) throw new IllegalArgumentException("Expected ']' in '" + trimmed + "'");
        String inner = trimmed.substring(bracket + 1, trimmed.length() - 1).trim();
        if (inner.isEmpty()) return state;
        // A key given twice is applied twice and the later value wins, where Minecraft's block
        // state parser rejects the repeated property.
        for (String pair : inner.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("Expected '=' in '" + pair.trim() + "'");
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            Property<?> property = state.definition.properties().stream()
                    .filter(p -> p.name().equals(key)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Block " + id + " does not have property '" + key + "'"));
            state = withParsed(state, property, value, id);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withParsed(BlockState state, Property<T> property, String value,
                                                                  ResourceLocation id) {
        T parsed = property.parse(value).orElseThrow(() -> new IllegalArgumentException(
                "Block " + id + " does not accept '" + value + "' for " + property.name() + " property"));
        return state.m_61124_(property, parsed);
    }

    @Override
    public String toString() {
        // Minecraft starts with the block's toString, giving Block{minecraft:oak_door}[...]; here
        // the bare id comes first.
        String name = String.valueOf(id());
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().name()))
                .map(e -> e.getKey().name() + "=" + e.getKey().valueNameOf(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}

// Stand-in for Minecraft blocks: net.minecraft.world.level.block.Blocks, holding only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

/** The vanilla blocks the mod names, plus those a player needs to build a house; each registers under minecraft:<name>. */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.m_284310_().m_60910_().m_280170_()));
    /**
     * Minecraft's water has a level property; here it has none and always holds a source.
     */
    public static final Block WATER = register("water",
            new LiquidBlock(FluidState.WATER_SOURCE, Properties.m_284310_().m_60910_().m_280170_().m_222994_()));
    public static final Block STONE = register("stone", new Block(Properties.m_284310_()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.m_284310_()));
    public static final Block DIRT = register("dirt", new Block(Properties.m_284310_()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.m_284310_()));
    /**
     * Logs have an axis property in Minecraft; this oak log is a plain block without one.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.m_284310_()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.m_284310_().m_60955_()));
    public static final Block GLASS = register("glass", new AbstractGlassBlock(Properties.m_284310_().m_60955_()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.m_284310_().m_60955_()));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.m_284310_().m_60955_()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.m_284310_().m_60955_()));
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.m_284310_().m_60955_()));
    public static final Block FURNACE = register("furnace", new AbstractFurnaceBlock(Properties.m_284310_()));
    public static final Block TORCH = register("torch",
            new TorchBlock(Properties.m_284310_().m_60910_().m_60953_(state -> 14)));
    public static final Block LANTERN = register("lantern",
            new LanternBlock(Properties.m_284310_().m_60955_().m_60953_(state -> 15)));
    /**
     * Chests, barrels, anvils, grindstones, looms, stonecutters and brewing stands are plain full
     * blocks here, without the facing or other properties, and the smaller shapes several of them
     * have in Minecraft.
     */
    public static final Block f_50087_ = register("chest", new Block(Properties.m_284310_())); // CHEST
    public static final Block f_50325_ = register("trapped_chest", new Block(Properties.m_284310_())); // TRAPPED_CHEST
    public static final Block f_50618_ = register("barrel", new Block(Properties.m_284310_())); // BARREL
    public static final Block f_50091_ = register("crafting_table", new Block(Properties.m_284310_())); // CRAFTING_TABLE
    public static final Block f_50322_ = register("anvil", new Block(Properties.m_284310_())); // ANVIL
    public static final Block f_50323_ = register("chipped_anvil", new Block(Properties.m_284310_())); // CHIPPED_ANVIL
    public static final Block f_50324_ = register("damaged_anvil", new Block(Properties.m_284310_())); // DAMAGED_ANVIL
    public static final Block f_50617_ = register("loom", new Block(Properties.m_284310_())); // LOOM
    public static final Block f_50621_ = register("cartography_table", new Block(Properties.m_284310_())); // CARTOGRAPHY_TABLE
    public static final Block f_50622_ = register("fletching_table", new Block(Properties.m_284310_())); // FLETCHING_TABLE
    public static final Block f_50623_ = register("grindstone", new Block(Properties.m_284310_())); // GRINDSTONE
    public static final Block f_50625_ = register("smithing_table", new Block(Properties.m_284310_())); // SMITHING_TABLE
    public static final Block f_50679_ = register("stonecutter", new Block(Properties.m_284310_())); // STONECUTTER
    public static final Block f_50255_ = register("brewing_stand", new Block(Properties.m_284310_())); // BREWING_STAND

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }

    /** The block registered under this id (vanilla or the mod's), or null. */
    @Nullable
    public static Block byId(ResourceLocation id) {
        return BuiltInRegistries.f_256975_.m_7745_(id);
    }
}

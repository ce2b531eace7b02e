// Stand-in for Minecraft blocks: net.minecraft.world.level.block.AbstractFurnaceBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends Block {
    public AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft blocks: net.minecraft.world.level.block.AbstractGlassBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

public class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(Properties properties) {
        super(properties);
    }
}

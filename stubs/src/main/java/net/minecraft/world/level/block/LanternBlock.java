// Stand-in for Minecraft blocks: net.minecraft.world.level.block.LanternBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
    public LanternBlock(Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft blocks: net.minecraft.world.level.block.LeavesBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}

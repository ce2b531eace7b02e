// Stand-in for Minecraft blocks: net.minecraft.world.level.block.TorchBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
    public TorchBlock(Properties properties) {
        super(properties);
    }
}

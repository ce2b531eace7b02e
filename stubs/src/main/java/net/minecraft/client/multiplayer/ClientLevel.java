// Stand-in for Minecraft client: net.minecraft.client.multiplayer.ClientLevel, holding only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of one dimension. There is no network for blocks or entities in the stand-in, so
 * it answers from the server level it mirrors: entities by id, blocks and time.
 */
public class ClientLevel extends net.minecraft.world.level.Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    public ServerLevel serverLevel() {
        return serverLevel;
    }

    @Override
    public Entity m_6815_(int id) { // getEntity
        return serverLevel.m_6815_(id);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        return serverLevel.m_8055_(pos);
    }

    @Override
    public long m_46467_() { // getGameTime
        return serverLevel.m_46467_();
    }

    @Override
    public long m_46468_() { // getDayTime
        return serverLevel.m_46468_();
    }
}

// Stand-in for Minecraft client: net.minecraft.client.multiplayer.ClientLevel, holding only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of one dimension. There is no network for blocks in the stand-in, so blocks and time are
 * answered from the server level it mirrors. Entities are the client's own copies of the server level's entities
 * that the player sees, kept by the server entity's id.
 */
public class ClientLevel extends net.minecraft.world.level.Level {
    private final ServerLevel serverLevel;
    /** Work sent to the copy of a server entity (by id), handed on in the next client tick. */
    private final Map<Integer, List<Consumer<Entity>>> sentToCopies = new HashMap<>();

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    public ServerLevel serverLevel() {
        return serverLevel;
    }

    /** Sends work to the client copy of a server entity, as a packet would; dropped when the client sees no copy. */
    public void sendToCopy(Entity serverEntity, Consumer<Entity> work) {
        if (serverEntity.m_9236_() == serverLevel) {
            sentToCopies.computeIfAbsent(serverEntity.m_19879_(), id -> new ArrayList<>()).add(work);
        }
    }

    /**
     * Host client tick, before the client tick events: drops the copies whose server entity is gone or out of the
     * player's sight, makes a copy through its EntityType of each entity that came into sight (the local player
     * stands for the server player), gives every copy the server entity's position, rotation and changed synched
     * data (a changed value reaches the copy's m_7350_), hands on the work sent to it, then ticks the copies.
     */
    public void followServerLevel(Player viewer) {
        for (Entity copy : new ArrayList<>(entities.values())) {
            Entity original = serverLevel.m_6815_(copy.m_19879_());
            if (original == null || !sees(viewer, original)) {
                copy.m_142687_(Entity.RemovalReason.DISCARDED);
                removeEntity(copy);
            }
        }
        for (Entity original : serverLevel.allEntities()) {
            if (original instanceof Player || entities.containsKey(original.m_19879_()) || !sees(viewer, original)) continue;
            Entity copy = original.m_6095_().m_20615_(this);
            if (copy == null) continue;
            copy.m_20234_(original.m_19879_());
            copy.m_20084_(original.m_20148_());
            copy.m_7678_(original.m_20185_(), original.m_20186_(), original.m_20189_(), original.m_146908_(), original.m_146909_());
            m_7967_(copy);
        }
        for (Entity copy : new ArrayList<>(entities.values())) {
            follow(copy, serverLevel.m_6815_(copy.m_19879_()));
            sentToCopies.getOrDefault(copy.m_19879_(), List.of()).forEach(work -> work.accept(copy));
        }
        sentToCopies.clear();
        for (Entity copy : new ArrayList<>(entities.values())) {
            if (!copy.m_213877_()) copy.m_8119_();
        }
    }

    private static void follow(Entity copy, Entity original) {
        copy.m_6034_(original.m_20185_(), original.m_20186_(), original.m_20189_());
        copy.m_146922_(original.m_146908_());
        copy.m_146926_(original.m_146909_());
        if (copy instanceof LivingEntity living && original instanceof LivingEntity from) {
            living.m_5618_(from.f_20883_);
            living.m_5616_(from.f_20885_);
        }
        copy.m_20088_().copyChangedFrom(original.m_20088_());
    }

    /** Within the entity type's tracking range of the player, horizontally, as far as the view distance goes. */
    private static boolean sees(Player viewer, Entity entity) {
        double range = Math.min(entity.m_6095_().m_20681_(), VIEW_DISTANCE - 1) * 16.0D;
        double dx = entity.m_20185_() - viewer.m_20185_();
        double dz = entity.m_20189_() - viewer.m_20189_();
        return dx * dx + dz * dz <= range * range;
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

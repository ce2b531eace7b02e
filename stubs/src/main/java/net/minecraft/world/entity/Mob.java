// Stand-in for Minecraft entities: net.minecraft.world.entity.Mob, holding only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** Beyond this distance from every player a mob that may despawn is removed. */
    private static final double DESPAWN_DISTANCE = 128.0D;

    protected int f_21364_; // xpReward
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (!level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() { // createMobAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    protected void m_8099_() { // registerGoals (the stand-in has no goals)
    }

    public void m_21557_(boolean noAi) { // setNoAi
        this.noAi = noAi;
    }

    public void m_21553_(boolean canPickUpLoot) { // setCanPickUpLoot
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21530_() { // setPersistenceRequired
        this.persistenceRequired = true;
    }

    public boolean m_6785_(double distanceToClosestPlayer) { // removeWhenFarAway (squared distance)
        return true;
    }

    /** Removes the mob when no player is within 128 blocks, unless it must persist. */
    public void m_6043_() { // checkDespawn
        if (persistenceRequired || !(m_9236_() instanceof ServerLevel level)) return;
        double closest = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_()) closest = Math.min(closest, m_20280_(player));
        }
        if (closest != Double.MAX_VALUE && closest > DESPAWN_DISTANCE * DESPAWN_DISTANCE && m_6785_(closest)) {
            m_146870_();
        }
    }

    @Override
    public void m_8119_() { // tick
        if (!m_9236_().f_46443_) m_6043_();
        if (m_213877_()) return;
        super.m_8119_();
    }

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}

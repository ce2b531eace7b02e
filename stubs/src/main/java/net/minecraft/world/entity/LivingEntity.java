// Stand-in for Minecraft entities: net.minecraft.world.entity.LivingEntity, holding only what the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private int deathTime;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    public float f_20883_; // yBodyRot
    public float f_20884_; // yBodyRotO
    public float f_20885_; // yHeadRot
    public float f_20886_; // yHeadRotO

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
    }

    /**
     * Gives base values only for max health, knockback resistance and movement speed; Minecraft's
     * builder also adds armor and armor toughness, so asking this stub for those throws.
     */
    public static AttributeSupplier.Builder m_21183_() { // createLivingAttributes
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.7D);
    }

    /**
     * Registers no synched data, unlike Minecraft, where this defines the living entity's tracked
     * health and other fields.
     */
    @Override
    protected void m_8097_() { // defineSynchedData
    }

    public double m_21133_(Attribute attribute) { // getAttributeValue
        return attributes.m_22181_(attribute);
    }

    // ---- health and death

    public float m_21223_() { // getHealth
        return health;
    }

    public float m_21233_() { // getMaxHealth
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_21153_(float health) { // setHealth
        this.health = Mth.m_14036_(health, 0.0F, m_21233_());
    }

    public boolean m_21224_() { // isDeadOrDying
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() { // isAlive
        return !m_213877_() && health > 0.0F;
    }

    /** Takes the damage unless invulnerable to the source; at no health left the entity dies. */
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        // Skips armor, invulnerability ticks and Forge's attack and hurt events, which Minecraft
        // applies before health drops.
        if (m_6673_(source) || m_21224_()) return false;
        m_21153_(health - amount);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    @Override
    public void m_6074_() { // kill
        if (m_21224_()) return;
        m_21153_(0.0F);
        m_6667_(new DamageSource("genericKill"));
    }

    /** Posts LivingDeathEvent; a sleeper leaves the bed. */
    public void m_6667_(DamageSource source) { // die
        // The event's cancellation is not checked and no loot, experience or dying pose follows,
        // whereas in Forge a cancelled LivingDeathEvent stops the death.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        if (m_5803_()) m_5796_();
    }

    /** Falls of more than three blocks hurt, one point a block beyond that. */
    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { // causeFallDamage
        int damage = (int) Math.ceil((distance - 3.0F) * damageMultiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    @Override
    public boolean m_6094_() { // isPushable
        return m_6084_() && !m_5833_();
    }

    protected ResourceLocation m_7582_() { // getDefaultLootTable
        ResourceLocation key = new ResourceLocation(m_6095_().toString());
        return new ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
    }

    // ---- sleeping

    public Optional<BlockPos> m_21257_() { // getSleepingPos
        return sleepingPos;
    }

    public boolean m_5803_() { // isSleeping
        return sleepingPos.isPresent();
    }

    public void m_5802_(BlockPos bed) { // startSleeping
        m_6034_(bed.m_123341_() + 0.5D, bed.m_123342_() + 0.6875D, bed.m_123343_() + 0.5D);
        m_20124_(Pose.SLEEPING);
        this.sleepingPos = Optional.of(bed.m_7949_());
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    public void m_5796_() { // stopSleeping
        sleepingPos.ifPresent(bed -> m_6034_(bed.m_123341_() + 0.5D, bed.m_123342_() + 1.0D, bed.m_123343_() + 0.5D));
        this.sleepingPos = Optional.empty();
        m_20124_(Pose.STANDING);
    }

    // ---- rotation

    public void m_5616_(float yaw) { // setYHeadRot
        this.f_20885_ = yaw;
    }

    public void m_5618_(float yaw) { // setYBodyRot
        this.f_20883_ = yaw;
    }

    /** Turns the body a part of the way toward the suggested yaw, never more than 75 degrees off the facing. */
    protected float m_5632_(float suggestedBodyYaw, float animationSpeed) { // tickHeadTurn
        f_20883_ += Mth.m_14177_(suggestedBodyYaw - f_20883_) * 0.3F;
        float offset = Mth.m_14177_(m_146908_() - f_20883_);
        if (Math.abs(offset) > 75.0F) f_20883_ = m_146908_() - Math.signum(offset) * 75.0F;
        return animationSpeed;
    }

    // ---- tick

    @Override
    public void m_8119_() { // tick
        double oldX = m_20185_();
        double oldZ = m_20189_();
        super.m_8119_();
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        if (!m_9236_().f_46443_) {
            if (m_21224_() && !(this instanceof Player) && ++deathTime >= 20) {
                m_142687_(RemovalReason.KILLED);
                return;
            }
            if (!m_5803_()) travel();
            for (Entity other : m_9236_().m_6249_(this, m_20191_(), Entity::m_6094_)) other.m_7334_(this); // pushes others
        }
        double dx = m_20185_() - oldX;
        double dz = m_20189_() - oldZ;
        float walkedYaw = dx * dx + dz * dz > 0.0025D
                ? (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D) : f_20883_;
        m_5632_(walkedYaw, (float) Math.sqrt(dx * dx + dz * dz));
    }

    /** Plain physics: gravity, the move itself, then air drag and ground friction. */
    private void travel() {
        boolean flying = this instanceof Player player && player.m_150110_().f_35935_;
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        if (!m_20068_() && !flying) motion = motion.m_82520_(0.0D, -0.08D, 0.0D);
        m_20256_(motion);
        if (motion.m_82556_() > 1.0E-14D) m_6478_(MoverType.SELF, motion);
        motion = m_20184_();
        double friction = m_20096_() ? 0.546D : 0.91D;
        m_20256_(new net.minecraft.world.phys.Vec3(motion.f_82479_ * friction,
                flying ? motion.f_82480_ * 0.6D : motion.f_82480_ * 0.98D, motion.f_82481_ * friction));
    }

    // ---- saving

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        // Saves only Health; Minecraft also writes hurt and death times, attributes, effects and
        // the sleeping position.
        tag.m_128350_("Health", health);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }
}

// Stand-in for Minecraft entities: net.minecraft.world.entity.Entity, holding only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Boolean> DATA_INVISIBLE = SynchedEntityData.m_135353_(Entity.class,
            EntityDataSerializers.f_135035_);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_; // entityData
    private Vec3 position = Vec3.f_82478_;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    public float f_19859_; // yRotO
    public int f_19797_; // tickCount
    public float f_19789_; // fallDistance
    private boolean onGround;
    private boolean noGravity;
    /** Moves through blocks (spectators). */
    public boolean noPhysics;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private RemovalReason removalReason;

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.f_19804_.m_135372_(DATA_INVISIBLE, false);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6431_(this.pose, this.dimensions);
    }

    protected abstract void m_8097_(); // defineSynchedData

    public void m_7350_(EntityDataAccessor<?> key) { // onSyncedDataUpdated
    }

    protected abstract void m_7378_(CompoundTag tag); // readAdditionalSaveData

    protected abstract void m_7380_(CompoundTag tag); // addAdditionalSaveData

    public Level m_9236_() { // level
        return level;
    }

    /** Host helper: puts the entity in another level (dimension change); the levels keep their own lists. */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int m_19879_() { // getId
        return id;
    }

    /** The client's copy of an entity takes the server entity's id. */
    public void m_20234_(int id) { // setId
        this.id = id;
    }

    public UUID m_20148_() { // getUUID
        return uuid;
    }

    public void m_20084_(UUID uuid) { // setUUID
        this.uuid = uuid;
    }

    public SynchedEntityData m_20088_() { // getEntityData
        return f_19804_;
    }

    public EntityType<?> m_6095_() { // getType
        return type;
    }

    public RandomSource m_217043_() { // getRandom
        return random;
    }

    // ---- position, box and rotation

    public Vec3 m_20182_() { // position
        return position;
    }

    public double m_20185_() { // getX
        return position.f_82479_;
    }

    public double m_20186_() { // getY
        return position.f_82480_;
    }

    public double m_20189_() { // getZ
        return position.f_82481_;
    }

    public BlockPos m_20183_() { // blockPosition
        return BlockPos.m_274446_(position);
    }

    public int m_146903_() { // getBlockX
        return m_20183_().m_123341_();
    }

    public int m_146904_() { // getBlockY
        return m_20183_().m_123342_();
    }

    public int m_146907_() { // getBlockZ
        return m_20183_().m_123343_();
    }

    public void m_6034_(double x, double y, double z) { // setPos
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.m_20393_(position);
    }

    public AABB m_20191_() { // getBoundingBox
        return bb;
    }

    public float m_146908_() { // getYRot
        return yRot;
    }

    public float m_146909_() { // getXRot
        return xRot;
    }

    public void m_146922_(float yaw) { // setYRot
        if (Float.isFinite(yaw)) this.yRot = yaw;
    }

    public void m_146926_(float pitch) { // setXRot
        if (Float.isFinite(pitch)) this.xRot = pitch;
    }

    /** Moves and turns the entity with nothing to interpolate from the old place. */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) { // moveTo
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(Math.max(-90.0F, Math.min(90.0F, pitch)));
        this.f_19859_ = this.yRot;
    }

    public void m_6021_(double x, double y, double z) { // teleportTo
        m_7678_(x, y, z, yRot, xRot);
    }

    public double m_20188_() { // getEyeY
        return position.f_82480_ + eyeHeight;
    }

    public Vec3 m_146892_() { // getEyePosition
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    public Vec3 m_20154_() { // getLookAngle
        return Vec3.m_82498_(xRot, yRot);
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) { // getStandingEyeHeight
        return dimensions.height() * 0.85F;
    }

    public Pose m_20089_() { // getPose
        return pose;
    }

    public void m_20124_(Pose pose) { // setPose: the box and eye height follow the pose
        this.pose = pose;
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6431_(pose, dimensions);
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public EntityDimensions m_6972_(Pose pose) { // getDimensions
        return type.m_20680_();
    }

    public double m_20280_(Entity other) { // distanceToSqr
        return position.m_82557_(other.position);
    }

    public float m_20270_(Entity other) { // distanceTo
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- motion

    public Vec3 m_20184_() { // getDeltaMovement
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) { // setDeltaMovement
        this.deltaMovement = motion;
    }

    public boolean m_20096_() { // onGround
        return onGround;
    }

    public boolean m_20068_() { // isNoGravity
        return noGravity;
    }

    public void m_20242_(boolean noGravity) { // setNoGravity
        this.noGravity = noGravity;
    }

    public void m_6858_(boolean sprinting) { // setSprinting: nothing in the stand-in reads it
    }

    public void m_6842_(boolean invisible) { // setInvisible
        f_19804_.m_135381_(DATA_INVISIBLE, invisible);
    }

    public boolean m_20145_() { // isInvisible
        return f_19804_.m_135370_(DATA_INVISIBLE);
    }

    /**
     * Moves the box axis by axis (y, then x, then z), each stopping where a block's collision box would
     * be entered (the level's m_45756_ noCollision); landing ends the fall and hands the fall distance to m_142535_ (causeFallDamage).
     */
    public void m_6478_(MoverType type, Vec3 movement) { // move
        if (noPhysics) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        AABB box = bb;
        double dy = collideAlong(box, 1, movement.f_82480_);
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx = collideAlong(box, 0, movement.f_82479_);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = collideAlong(box, 2, movement.f_82481_);
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        boolean verticalCollision = dy != movement.f_82480_;
        this.onGround = verticalCollision && movement.f_82480_ < 0.0D;
        this.deltaMovement = new Vec3(dx != movement.f_82479_ ? 0.0D : deltaMovement.f_82479_,
                verticalCollision ? 0.0D : deltaMovement.f_82480_, dz != movement.f_82481_ ? 0.0D : deltaMovement.f_82481_);
        if (onGround) {
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, new DamageSource("fall"));
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    /** How far along one axis (0 x, 1 y, 2 z) the box may go before it would enter a block. */
    private double collideAlong(AABB box, int axis, double distance) {
        if (distance == 0.0D || !freeOfBlocks(box)) return distance;
        int steps = (int) Math.ceil(Math.abs(distance) / 0.25D);
        double free = 0.0D;
        for (int i = 1; i <= steps; i++) {
            double next = distance * i / steps;
            if (!freeOfBlocks(offset(box, axis, next))) {
                double blocked = next;
                for (int k = 0; k < 20; k++) {
                    double mid = (free + blocked) / 2.0D;
                    if (freeOfBlocks(offset(box, axis, mid))) free = mid;
                    else blocked = mid;
                }
                return free;
            }
            free = next;
        }
        return distance;
    }

    private static AABB offset(AABB box, int axis, double d) {
        return box.m_82386_(axis == 0 ? d : 0.0D, axis == 1 ? d : 0.0D, axis == 2 ? d : 0.0D);
    }

    private boolean freeOfBlocks(AABB box) {
        return level.m_45756_(this, box);
    }

    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { // causeFallDamage
        return false;
    }

    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return m_213877_();
    }

    public boolean m_5833_() { // isSpectator
        return false;
    }

    public boolean m_6094_() { // isPushable
        return false;
    }

    /** Pushed away from an overlapping entity, horizontally. */
    public void m_7334_(Entity other) { // push
        double dx = m_20185_() - other.m_20185_();
        double dz = m_20189_() - other.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.01D) return;
        double strength = 0.05D * Math.min(1.0D, 1.0D / distance);
        m_20256_(deltaMovement.m_82520_(dx / distance * strength, 0.0D, dz / distance * strength));
    }

    public void m_6123_(Player player) { // playerTouch
    }

    public boolean m_6063_() { // isPushedByFluid (the stand-in has no fluid flow)
        return true;
    }

    // ---- life

    public void m_8119_() { // tick
        this.f_19859_ = yRot;
        this.f_19797_++;
    }

    public void m_6074_() { // kill
        m_142687_(RemovalReason.KILLED);
    }

    public void m_146870_() { // discard
        m_142687_(RemovalReason.DISCARDED);
    }

    /** Marks the entity removed; its level drops it from its lists. */
    public void m_142687_(RemovalReason reason) { // remove
        if (removalReason == null) removalReason = reason;
    }

    public boolean m_213877_() { // isRemoved
        return removalReason != null;
    }

    public boolean m_6084_() { // isAlive
        return !m_213877_();
    }

    // ---- saving

    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        tag.m_128347_("X", m_20185_());
        tag.m_128347_("Y", m_20186_());
        tag.m_128347_("Z", m_20189_());
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invisible", m_20145_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        this.f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        this.noGravity = tag.m_128471_("NoGravity");
        m_6842_(tag.m_128471_("Invisible"));
        m_7378_(tag);
    }

    // ---- commands

    @Override
    public void m_213846_(Component message) { // sendSystemMessage: only players read it
    }

    public CommandSourceStack m_20203_() { // createCommandSourceStack
        Component name = displayName();
        ServerLevel serverLevel = level instanceof ServerLevel s ? s : null;
        return new CommandSourceStack(this, position, serverLevel, permissionLevel(), name.getString(), name,
                serverLevel == null ? null : serverLevel.m_7654_(), this);
    }

    /** Host helper: the permission level commands run by this entity get. */
    protected int permissionLevel() {
        return 0;
    }

    /** Host helper: the entity's name (its type's translated name; players: their profile name). */
    public Component displayName() {
        return Component.m_237115_(type.m_20675_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " id=" + id + ", x=" + m_20185_() + ", y=" + m_20186_()
                + ", z=" + m_20189_() + (m_213877_() ? ", removed=" + removalReason : "") + "]";
    }
}

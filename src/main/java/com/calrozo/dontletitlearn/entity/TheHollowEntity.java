/*
 * Defines a tall, stationary GeckoLib mob whose glow, scan mode, look motion and scripted head aim
 * live in synced entity data, so server-side changes reach client renderers. Play and trigger
 * methods record a look motion and its start game time, then fire a clip on the "main" animation
 * controller. Each server tick eases the scripted head aim toward its target and resets finished
 * non-looping motions to idle. Each client tick keeps previous/current copies of glow and aim for
 * partial-tick interpolation, which getScanLookPose and getRenderInteriorGlowIntensity read. Call
 * setEncounterActive(true) before or with setStillObservation(true), because a still-observing
 * entity outside an encounter is discarded on its next server tick.
 */
package com.calrozo.dontletitlearn.entity;

import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightDebugMode;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightLookState;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class TheHollowEntity extends PathfinderMob implements GeoEntity {
    public static final float WIDTH = 0.65F;
    public static final float HEIGHT = 6.625F;
    public static final float EYE_HEIGHT = 6.0625F;
    /**
     * Target glow level from 0 to 1, kept in that range by setInteriorGlowIntensity; the client
     * eases toward it in tick.
     */
    private static final EntityDataAccessor<Float> INTERIOR_GLOW_INTENSITY = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Boolean> INTERIOR_GLOW_DEBUG = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> LIGHT_BLOOM_ENABLED = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135035_
    );
    /**
     * Scan mode and debug modes are stored as enum ordinals and read back through each enum's
     * fromId.
     */
    private static final EntityDataAccessor<Integer> SCAN_MODE = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Integer> SCAN_LIGHT_DEBUG_MODE = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135028_
    );
    /**
     * Look motion ordinal; combined with SCAN_LOOK_START_TIME it gives the elapsed time that
     * drives poses and expiry.
     */
    private static final EntityDataAccessor<Integer> SCAN_LOOK_MOTION = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Long> SCAN_LOOK_START_TIME = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_244073_
    );
    /**
     * Empty when no scripted look is set; the look pose is treated as scripted while this is
     * present or either synced aim angle is above 0.05 degrees.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> SCRIPTED_LOOK_TARGET = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135039_
    );
    /**
     * Current eased head aim in degrees relative to body facing, written only by
     * updateScriptedLook on the server.
     */
    private static final EntityDataAccessor<Float> SCRIPTED_LOOK_YAW = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> SCRIPTED_LOOK_PITCH = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Boolean> STILL_OBSERVATION = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Boolean> FACE_EMISSIVE_DIAGNOSTICS = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135035_
    );
    /**
     * Body yaw held for the approach clip, captured in playApproachAnimation or set by
     * faceApproachDirection.
     */
    private static final EntityDataAccessor<Float> APPROACH_FACING_YAW = SynchedEntityData.m_135353_(
            TheHollowEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * Plain field, not synced to clients; it only reaches storage through the save and load
     * methods.
     */
    private boolean environmentalLightEnabled = true;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean encounterActive;
    /**
     * Previous/current client-side pairs, shifted once per client tick, so renderers can blend
     * between ticks with partialTick.
     */
    private float previousClientGlowIntensity;
    private float clientGlowIntensity;
    private float previousClientScriptedLookYaw;
    private float clientScriptedLookYaw;
    private float previousClientScriptedLookPitch;
    private float clientScriptedLookPitch;
    /**
     * Exact point to aim at; when null, updateScriptedLook aims at the centre of the synced target
     * block instead.
     */
    @Nullable
    private Vec3 preciseLookPosition;
    /**
     * Defaults match the values set by the two-argument setScriptedLookTarget overload: 2.6
     * degrees per tick, 88 degrees maximum yaw.
     */
    private float scriptedLookTurnRate = 2.6F;
    private float scriptedLookMaxYaw = 88.0F;

    /**
     * Turns off AI, stops loot pickup and sets the experience reward to zero, so all movement and
     * facing come from the methods below.
     */
    public TheHollowEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21557_(true);
        this.m_21553_(false);
        this.f_21364_ = 0;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Still observation stops the controller; otherwise it loops the idle
        // animation, with scans and approach available as triggerable clips.
        controllers.add(new AnimationController<>(this, "main", 5, state ->
                this.isStillObservation() ? PlayState.STOP : state.setAndContinue(HollowAnimations.IDLE))
                .triggerableAnim("human_scan", HollowAnimations.HUMAN_SCAN)
                .triggerableAnim("building_scan", HollowAnimations.BUILDING_SCAN)
                .triggerableAnim("approach", HollowAnimations.APPROACH)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Drives GeckoLib's animation clock from the entity's own tick count.
     */
    @Override
    public double getTick(Object object) {
        return this.f_19797_;
    }

    public boolean isFaceEmissiveDiagnosticsEnabled() {
        return this.f_19804_.m_135370_(FACE_EMISSIVE_DIAGNOSTICS);
    }

    /**
     * Stays false unless development tools are enabled, whatever value is passed.
     */
    public void setFaceEmissiveDiagnosticsEnabled(boolean enabled) {
        this.f_19804_.m_135381_(FACE_EMISSIVE_DIAGNOSTICS, enabled && ReleaseRuntime.developmentToolsEnabled());
    }

    public void setStillObservation(boolean enabled) {
        this.f_19804_.m_135381_(STILL_OBSERVATION, enabled);
    }

    public boolean isStillObservation() {
        return this.f_19804_.m_135370_(STILL_OBSERVATION);
    }

    public boolean isEnvironmentalLightEnabled() {
        return this.environmentalLightEnabled;
    }

    public void setEnvironmentalLightEnabled(boolean enabled) {
        this.environmentalLightEnabled = enabled;
    }

    /**
     * Ends any approach first, because an active approach overrides body turning and root
     * rotation.
     */
    public void playHumanScanAnimation() {
        this.stopApproachAnimation();
        this.beginScanLookMotion(GlaresightLookState.Motion.HUMAN_SCAN);
        this.triggerAnim("main", "human_scan");
    }

    /**
     * Sets the glow to full before the scan; triggerBuildingScanAnimation leaves the glow
     * unchanged.
     */
    public void playBuildingScanAnimation() {
        this.setInteriorGlowIntensity(1.0F);
        this.triggerBuildingScanAnimation();
    }

    public void triggerBuildingScanAnimation() {
        this.stopApproachAnimation();
        this.beginScanLookMotion(GlaresightLookState.Motion.BUILDING_SCAN);
        this.triggerAnim("main", "building_scan");
    }

    /**
     * Returns early while an approach is already running, so repeated calls neither restart the
     * clip nor reset its start time.
     */
    public void playApproachAnimation() {
        if (this.isApproachAnimationActive()) return;
        // Release any previously triggered animation so the approach clip
        // starts from its first frame.
        this.stopTriggeredAnimation("main", null);
        // Locks the current body yaw as the approach facing before the motion switches, so the
        // client snap in onSyncedDataUpdated sees a valid yaw.
        this.f_19804_.m_135381_(APPROACH_FACING_YAW, this.m_146908_());
        this.beginScanLookMotion(GlaresightLookState.Motion.APPROACH);
        this.triggerAnim("main", "approach");
    }

    /**
     * Stores and snaps the approach facing to the given horizontal direction.
     * Near-zero horizontal directions are ignored.
     */
    public void faceApproachDirection(Vec3 direction) {
        // Yaw comes from atan2(-x, z): direction (0,0,1) gives 0 degrees, (1,0,0) gives -90
        // degrees.
        if (direction.m_165925_() < 1.0E-8) return;
        final float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        this.f_19804_.m_135381_(APPROACH_FACING_YAW, yaw);
        this.m_146922_(yaw);
        this.m_5618_(yaw);
        this.m_5616_(yaw);
    }

    /**
     * Applies the synced approach yaw to body, head and view; with resetInterpolation the
     * previous-tick values match too, so the renderer shows no turn from the old facing.
     */
    private void applyApproachFacing(boolean resetInterpolation) {
        final float yaw = this.f_19804_.m_135370_(APPROACH_FACING_YAW);
        this.m_146922_(yaw);
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        if (resetInterpolation) {
            this.f_19859_ = yaw;
            this.f_20884_ = yaw;
            this.f_20886_ = yaw;
        }
    }

    /**
     * While approaching, skips the default head and body turning and re-applies the stored facing
     * on every call; the animation speed is passed back unchanged.
     */
    @Override
    protected float m_5632_(float suggestedBodyYaw, float animationSpeed) {
        if (!this.isApproachAnimationActive()) {
            return super.m_5632_(suggestedBodyYaw, animationSpeed);
        }
        this.applyApproachFacing(false);
        return animationSpeed;
    }
    /**
     * Does nothing unless approaching; otherwise stops the clip and restarts the look motion as
     * idle with a fresh start time.
     */
    public void stopApproachAnimation() {
        if (!this.isApproachAnimationActive()) return;
        this.stopTriggeredAnimation("main", "approach");
        this.beginScanLookMotion(GlaresightLookState.Motion.IDLE);
    }

    public boolean isApproachAnimationActive() {
        return GlaresightLookState.Motion.fromId(this.f_19804_.m_135370_(SCAN_LOOK_MOTION))
                == GlaresightLookState.Motion.APPROACH;
    }

    /**
     * Additional root rotation for the approach motion; zero for every other motion.
     */
    public GlaresightLookState.Angles getScanRootRotation(float partialTick) {
        // Elapsed seconds since the motion began, using game time plus partialTick: time 1040,
        // start 1000, partial 0.5 gives 40.5 / 20 = 2.025 seconds.
        final float elapsed = (this.m_9236_().m_46467_() + partialTick
                - this.f_19804_.m_135370_(SCAN_LOOK_START_TIME)) / 20.0F;
        return this.isApproachAnimationActive()
                ? GlaresightLookState.approachRootRotation(elapsed)
                : GlaresightLookState.Angles.ZERO;
    }

    public void setScriptedLookTarget(@Nullable BlockPos target, float turnRateDegreesPerTick) {
        this.setScriptedLookTarget(target, turnRateDegreesPerTick, 88.0F);
    }

    /**
     * Clears any precise position first; setScriptedLookPosition sets it again after calling this.
     */
    public void setScriptedLookTarget(@Nullable BlockPos target, float turnRateDegreesPerTick,
                                      float maxYawDegrees) {
        this.preciseLookPosition = null;
        final BlockPos immutable = target == null ? null : target.m_7949_();
        this.f_19804_.m_135381_(SCRIPTED_LOOK_TARGET, Optional.ofNullable(immutable));
        // Turn rate is at least 0.1 degrees per tick and maximum yaw is clamped to 1 to 120
        // degrees, so 200 becomes 120.
        this.scriptedLookTurnRate = Math.max(0.1F, turnRateDegreesPerTick);
        this.scriptedLookMaxYaw = Mth.m_14036_(maxYawDegrees, 1.0F, 120.0F);
    }

    public void setScriptedLookPosition(@Nullable Vec3 position, float turnRate) {
        // Syncs the containing block so clients know a target exists, while the server aims at the
        // exact position.
        this.setScriptedLookTarget(position == null ? null : BlockPos.m_274446_(position), turnRate);
        this.preciseLookPosition = position;
    }

    @Nullable
    public BlockPos getScriptedLookTarget() {
        return this.f_19804_.m_135370_(SCRIPTED_LOOK_TARGET).orElse(null);
    }

    /**
     * Start time is written before the motion, so a client receiving both never pairs the new
     * motion with the old start time.
     */
    private void beginScanLookMotion(GlaresightLookState.Motion motion) {
        this.f_19804_.m_135381_(SCAN_LOOK_START_TIME, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(SCAN_LOOK_MOTION, motion.ordinal());
    }

    public GlaresightLookState.Pose getScanLookPose(float partialTick) {
        final GlaresightLookState.Motion motion = GlaresightLookState.Motion.fromId(this.f_19804_.m_135370_(SCAN_LOOK_MOTION));
        final float now = this.m_9236_().m_46467_() + partialTick;
        // Idle measures time from game time zero rather than from its start time.
        final float elapsed = motion == GlaresightLookState.Motion.IDLE
                ? now / 20.0F
                : (now - this.f_19804_.m_135370_(SCAN_LOOK_START_TIME)) / 20.0F;
        // Still observation uses a zero pose; any scripted head aim is layered on top below.
        final GlaresightLookState.Pose animatedPose = this.isStillObservation()
                ? new GlaresightLookState.Pose(
                        GlaresightLookState.Angles.ZERO, GlaresightLookState.Angles.ZERO,
                        GlaresightLookState.Angles.ZERO, GlaresightLookState.Angles.ZERO,
                        GlaresightLookState.Angles.ZERO)
                : GlaresightLookState.pose(motion, elapsed);
        final boolean scripted = this.f_19804_.m_135370_(SCRIPTED_LOOK_TARGET).isPresent()
                || Math.abs(this.f_19804_.m_135370_(SCRIPTED_LOOK_YAW)) > 0.05F
                || Math.abs(this.f_19804_.m_135370_(SCRIPTED_LOOK_PITCH)) > 0.05F;
        if (!scripted) return animatedPose;
        // Clients blend the previous and current aim with partialTick; yaw uses a wrap-aware blend
        // and pitch a plain linear one. The server reads the synced values directly.
        final float yaw = this.m_9236_().f_46443_
                ? Mth.m_14189_(partialTick, this.previousClientScriptedLookYaw, this.clientScriptedLookYaw)
                : this.f_19804_.m_135370_(SCRIPTED_LOOK_YAW);
        final float pitch = this.m_9236_().f_46443_
                ? Mth.m_14179_(partialTick, this.previousClientScriptedLookPitch,
                this.clientScriptedLookPitch)
                : this.f_19804_.m_135370_(SCRIPTED_LOOK_PITCH);
        return GlaresightLookState.withHeadAim(animatedPose, yaw, pitch);
    }

    /**
     * Zero movement speed and full knockback resistance keep the mob in place.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.00D)
                .m_22268_(Attributes.f_22278_, 1.00D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    /**
     * Registers no goals.
     */
    @Override
    protected void m_8099_() {
    }

    /**
     * Invulnerable to every source while an encounter is active.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        // Encounter invulnerability covers every damage source; outside an encounter the default
        // rules apply.
        return this.encounterActive || super.m_6673_(source);
    }

    /**
     * Every synced value must be defined here with its default before any getter or setter runs;
     * light bloom defaults to on.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(FACE_EMISSIVE_DIAGNOSTICS, false);
        this.f_19804_.m_135372_(STILL_OBSERVATION, false);
        this.f_19804_.m_135372_(INTERIOR_GLOW_INTENSITY, 0.0F);
        this.f_19804_.m_135372_(INTERIOR_GLOW_DEBUG, false);
        this.f_19804_.m_135372_(LIGHT_BLOOM_ENABLED, true);
        this.f_19804_.m_135372_(SCAN_MODE, ScanMode.NORMAL.ordinal());
        this.f_19804_.m_135372_(SCAN_LIGHT_DEBUG_MODE, GlaresightDebugMode.NORMAL.ordinal());
        this.f_19804_.m_135372_(SCAN_LOOK_MOTION, GlaresightLookState.Motion.IDLE.ordinal());
        this.f_19804_.m_135372_(SCAN_LOOK_START_TIME, 0L);
        this.f_19804_.m_135372_(SCRIPTED_LOOK_TARGET, Optional.empty());
        this.f_19804_.m_135372_(SCRIPTED_LOOK_YAW, 0.0F);
        this.f_19804_.m_135372_(SCRIPTED_LOOK_PITCH, 0.0F);
        this.f_19804_.m_135372_(APPROACH_FACING_YAW, 0.0F);
    }

    @Override
    public void m_8119_() {
        // Server only: a still-observing entity without an active encounter is removed and skips
        // the rest of its tick.
        if (!this.m_9236_().f_46443_ && this.isStillObservation() && !this.encounterActive) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            this.updateScriptedLook();
            // Non-looping motions fall back to idle once their duration has elapsed.
            final GlaresightLookState.Motion motion = GlaresightLookState.Motion.fromId(
                    this.f_19804_.m_135370_(SCAN_LOOK_MOTION));
            // Example: a non-looping motion lasting 2.5 seconds reverts to idle once 50 ticks of
            // game time have passed since its start.
            if (!motion.looping()
                    && this.m_9236_().m_46467_() - this.f_19804_.m_135370_(SCAN_LOOK_START_TIME)
                    >= motion.durationSeconds() * 20.0F) {
                this.f_19804_.m_135381_(SCAN_LOOK_MOTION, GlaresightLookState.Motion.IDLE.ordinal());
            }
        }
        if (this.m_9236_().f_46443_) {
            this.previousClientGlowIntensity = this.clientGlowIntensity;
            final float target = this.getInteriorGlowIntensity();
            // Glow eases up or down by at most 0.08 per tick, so going from 0 to 1 takes 13 ticks;
            // a target of zero switches it off at once.
            this.clientGlowIntensity = target <= 0.0F
                    ? 0.0F
                    : Mth.m_14121_(this.clientGlowIntensity, target, 0.08F);
            this.previousClientScriptedLookYaw = this.clientScriptedLookYaw;
            this.clientScriptedLookYaw = this.f_19804_.m_135370_(SCRIPTED_LOOK_YAW);
            this.previousClientScriptedLookPitch = this.clientScriptedLookPitch;
            this.clientScriptedLookPitch = this.f_19804_.m_135370_(SCRIPTED_LOOK_PITCH);
        }
    }

    /**
     * Desired angles are zero when no target is set, so clearing the target eases the head back to
     * neutral at the same turn rate.
     */
    private void updateScriptedLook() {
        final BlockPos targetBlock = this.getScriptedLookTarget();
        float desiredYaw = 0.0F;
        float desiredPitch = 0.0F;
        if (targetBlock != null) {
            // Builds a horizontal frame from body yaw: right is forward crossed with up. The
            // origin sits at eye height, nudged 0.1 blocks forward.
            final Vec3 forward = Vec3.m_82498_(0.0F, this.m_146908_());
            final Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            final Vec3 origin = this.m_20182_().m_82520_(0.0D, EYE_HEIGHT, 0.0D)
                    .m_82549_(forward.m_82490_(0.1D));
            final Vec3 direction = (this.preciseLookPosition == null
                    ? Vec3.m_82512_(targetBlock) : this.preciseLookPosition)
                    .m_82546_(origin).m_82541_();
            // Target direction projected onto the local axes. Straight ahead gives localX 0 and
            // yaw 0; equal right and forward parts give atan2 45, so yaw -45.
            final double localX = direction.m_82526_(right);
            final double localForward = direction.m_82526_(forward);
            desiredYaw = Mth.m_14036_((float) -Math.toDegrees(Math.atan2(localX, localForward)),
                    -this.scriptedLookMaxYaw, this.scriptedLookMaxYaw);
            // Pitch is the angle between world Y and the local horizontal length, limited to plus
            // or minus 65 degrees.
            desiredPitch = Mth.m_14036_((float) Math.toDegrees(Math.atan2(direction.f_82480_,
                    Math.sqrt(localX * localX + localForward * localForward))), -65.0F, 65.0F);
        }
        // Each angle moves toward its goal by at most scriptedLookTurnRate degrees per tick.
        final float yaw = Mth.m_14121_(this.f_19804_.m_135370_(SCRIPTED_LOOK_YAW),
                desiredYaw, this.scriptedLookTurnRate);
        final float pitch = Mth.m_14121_(this.f_19804_.m_135370_(SCRIPTED_LOOK_PITCH),
                desiredPitch, this.scriptedLookTurnRate);
        // Changes of 0.001 degrees or less are not written, so a settled aim leaves the synced
        // values untouched.
        if (Math.abs(yaw - this.f_19804_.m_135370_(SCRIPTED_LOOK_YAW)) > 0.001F) {
            this.f_19804_.m_135381_(SCRIPTED_LOOK_YAW, yaw);
        }
        if (Math.abs(pitch - this.f_19804_.m_135370_(SCRIPTED_LOOK_PITCH)) > 0.001F) {
            this.f_19804_.m_135381_(SCRIPTED_LOOK_PITCH, pitch);
        }
    }

    /**
     * Runs whenever a synced value changes.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // On the client, snap to the synced approach facing whenever it or the
        // motion changes while the approach is active.
        if (this.m_9236_().f_46443_
                && (APPROACH_FACING_YAW.equals(key) || SCAN_LOOK_MOTION.equals(key))
                && this.isApproachAnimationActive()) {
            this.applyApproachFacing(true);
        }
        // A synced zero glow also clears both client copies, so the next ease-in starts from zero
        // rather than the old level.
        if (INTERIOR_GLOW_INTENSITY.equals(key) && this.getInteriorGlowIntensity() <= 0.0F) {
            this.previousClientGlowIntensity = 0.0F;
            this.clientGlowIntensity = 0.0F;
        }
    }

    public float getInteriorGlowIntensity() {
        return this.f_19804_.m_135370_(INTERIOR_GLOW_INTENSITY);
    }

    /**
     * On the server the synced target is returned as is; on the client the blended, clamped value
     * is returned.
     */
    public float getRenderInteriorGlowIntensity(float partialTick) {
        if (!this.m_9236_().f_46443_) {
            return this.getInteriorGlowIntensity();
        }
        // A synced zero turns the glow off immediately instead of easing out.
        if (this.getInteriorGlowIntensity() <= 0.0F) return 0.0F;
        return Mth.m_14036_(Mth.m_14179_(
                partialTick, this.previousClientGlowIntensity, this.clientGlowIntensity), 0.0F, 1.0F);
    }

    public void setInteriorGlowIntensity(float intensity) {
        this.f_19804_.m_135381_(INTERIOR_GLOW_INTENSITY, Mth.m_14036_(intensity, 0.0F, 1.0F));
    }

    public boolean isInteriorGlowDebugEnabled() {
        return this.f_19804_.m_135370_(INTERIOR_GLOW_DEBUG);
    }

    public void setInteriorGlowDebugEnabled(boolean enabled) {
        this.f_19804_.m_135381_(INTERIOR_GLOW_DEBUG, enabled && ReleaseRuntime.developmentToolsEnabled());
    }

    public boolean isLightBloomEnabled() {
        return this.f_19804_.m_135370_(LIGHT_BLOOM_ENABLED);
    }

    public void setLightBloomEnabled(boolean enabled) {
        this.f_19804_.m_135381_(LIGHT_BLOOM_ENABLED, enabled);
    }

    public ScanMode getScanMode() {
        return ScanMode.fromId(this.f_19804_.m_135370_(SCAN_MODE));
    }

    public void setScanMode(ScanMode mode) {
        this.f_19804_.m_135381_(SCAN_MODE, mode.ordinal());
    }

    public GlaresightDebugMode getScanLightDebugMode() {
        return GlaresightDebugMode.fromId(this.f_19804_.m_135370_(SCAN_LIGHT_DEBUG_MODE));
    }

    /**
     * Outside development tools, every mode requested here is stored as NORMAL.
     */
    public void setScanLightDebugMode(GlaresightDebugMode mode) {
        this.f_19804_.m_135381_(SCAN_LIGHT_DEBUG_MODE,
                (ReleaseRuntime.developmentToolsEnabled()
                        ? mode : GlaresightDebugMode.NORMAL).ordinal());
    }

    public boolean isEncounterActive() {
        return this.encounterActive;
    }

    /**
     * Enabling also marks the entity as persistent; clearing the flag leaves persistence as it is.
     */
    public void setEncounterActive(boolean encounterActive) {
        this.encounterActive = encounterActive;
        if (encounterActive) this.m_21530_();
    }

    /**
     * Scripted look, approach facing and face diagnostics are not written, so they return to their
     * defaults after loading.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("StillObservation", this.isStillObservation());
        tag.m_128379_("EnvironmentalLightEnabled", this.environmentalLightEnabled);
        tag.m_128350_("InteriorGlowIntensity", this.getInteriorGlowIntensity());
        tag.m_128379_("InteriorGlowDebug", this.isInteriorGlowDebugEnabled());
        tag.m_128379_("LightBloomEnabled", this.isLightBloomEnabled());
        tag.m_128405_("ScanMode", this.getScanMode().ordinal());
        tag.m_128405_("ScanLightDebugMode", this.getScanLightDebugMode().ordinal());
        tag.m_128405_("ScanLookMotion", this.f_19804_.m_135370_(SCAN_LOOK_MOTION));
        tag.m_128356_("ScanLookStartTime", this.f_19804_.m_135370_(SCAN_LOOK_START_TIME));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setStillObservation(tag.m_128471_("StillObservation"));
        // A missing key counts as true, so data without this entry keeps environmental light on;
        // light bloom below is loaded the same way.
        this.environmentalLightEnabled = !tag.m_128441_("EnvironmentalLightEnabled")
                || tag.m_128471_("EnvironmentalLightEnabled");
        this.setInteriorGlowIntensity(tag.m_128457_("InteriorGlowIntensity"));
        // Loads go through the setters, so debug flags saved in a development session come back
        // false when development tools are off.
        this.setInteriorGlowDebugEnabled(tag.m_128471_("InteriorGlowDebug"));
        this.setLightBloomEnabled(!tag.m_128441_("LightBloomEnabled") || tag.m_128471_("LightBloomEnabled"));
        this.setScanMode(ScanMode.fromId(tag.m_128451_("ScanMode")));
        this.setScanLightDebugMode(GlaresightDebugMode.fromId(tag.m_128451_("ScanLightDebugMode")));
        // The motion ID is passed through fromId and written back as that motion's ordinal.
        this.f_19804_.m_135381_(
                SCAN_LOOK_MOTION, GlaresightLookState.Motion.fromId(tag.m_128451_("ScanLookMotion")).ordinal());
        this.f_19804_.m_135381_(SCAN_LOOK_START_TIME, tag.m_128454_("ScanLookStartTime"));
    }

    /**
     * Fall damage never applies.
     */
    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_6123_(Player player) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    /**
     * Never despawns for distance while an encounter is active.
     */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return !this.encounterActive && super.m_6785_(distanceToClosestPlayer);
    }

    /**
     * Eye height is fixed at EYE_HEIGHT for every pose; updateScriptedLook uses the same height as
     * its aim origin.
     */
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return EYE_HEIGHT;
    }

    /**
     * Uses the built-in empty loot table, so the mob drops nothing from it.
     */
    @Override
    protected ResourceLocation m_7582_() {
        return BuiltInLootTables.f_78712_;
    }
}

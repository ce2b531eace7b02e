// Stand-in for Minecraft entities: net.minecraft.world.entity.player.Player, holding only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;

    /** Stands the player on the block position, centred, facing the yaw. */
    public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        // Uses the block's y as it is, where Minecraft adds one, so the player starts a block
        // lower than in the game.
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() { // createAttributes
        // Adds only movement speed 0.1; Minecraft's player attributes also include attack damage,
        // attack speed and luck.
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22279_, 0.1D);
    }

    public GameProfile m_36316_() { // getGameProfile
        return gameProfile;
    }

    public Abilities m_150110_() { // getAbilities
        return abilities;
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Host helper: changes the game mode and the abilities that come with it. */
    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        abilities.f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35936_ = abilities.f_35934_;
        abilities.f_35935_ = mode == GameType.SPECTATOR || (mode == GameType.CREATIVE && abilities.f_35935_);
    }

    @Override
    public boolean m_5833_() { // isSpectator
        return gameMode == GameType.SPECTATOR;
    }

    public boolean m_7500_() { // isCreative
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return abilities.f_35934_ || super.m_6673_(source);
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) { // causeFallDamage
        return !abilities.f_35936_ && super.m_142535_(distance, damageMultiplier, source);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { // getDimensions
        // Only sleeping and crouching get their own box here; Minecraft also shrinks the swimming,
        // fall-flying and spin-attack poses to 0.6 by 0.6.
        return switch (pose) {
            case SLEEPING -> new EntityDimensions(0.2F, 0.2F, true);
            case CROUCHING -> new EntityDimensions(0.6F, 1.5F, false);
            default -> super.m_6972_(pose);
        };
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) { // getStandingEyeHeight
        // Swimming, fall-flying and spin-attack keep eye height 1.62 here; Minecraft uses 0.4 for
        // them.
        return switch (pose) {
            case SLEEPING -> 0.2F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    /** Spectators pass through blocks; the head faces where the player looks. */
    @Override
    public void m_8119_() { // tick
        this.noPhysics = m_5833_();
        super.m_8119_();
        m_5616_(m_146908_());
    }

    @Override
    public Component displayName() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
        tag.m_128379_("Flying", abilities.f_35935_);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        setGameMode(GameType.values()[tag.m_128451_("playerGameType")]);
        abilities.f_35935_ = abilities.f_35936_ && tag.m_128471_("Flying");
    }
}

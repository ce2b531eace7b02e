/*
 * Provides a diagnostic encounter that places a still Hollow at a fixed position and keeps it
 * staring at the player. create gives each player a new Instance. onStart builds and checks the
 * entity, turns it toward the player and adds it to the level, throwing IllegalStateException if
 * any step fails. onTick then keeps its gaze on the player's eye until the time limit or a
 * distance limit ends the encounter, and onStop removes the entity.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record HollowSpawnTestEncounter(Vec3 position) implements Encounter {
    /**
     * 20 × 30 = 600 ticks.
     */
    public static final int DURATION_TICKS = 20 * 30;

    @Override
    public EncounterType type() {
        return EncounterType.SCAN;
    }

    @Override
    public EncounterInstance create(ServerPlayer player) {
        return new Instance(player, position);
    }

    private static final class Instance extends EncounterInstance {
        private final ServerLevel level;
        private final Vec3 position;
        private TheHollowEntity actor;

        Instance(ServerPlayer player, Vec3 position) {
            super(player);
            level = player.m_284548_();
            this.position = position;
        }

        @Override
        public EncounterType type() {
            return EncounterType.SCAN;
        }

        @Override
        protected void onStart(ServerPlayer player) {
            actor = ModEntities.THE_HOLLOW.get().m_20615_(level);
            if (actor == null) {
                throw new IllegalStateException("Hollow entity creation failed");
            }
            // The position is checked again at start, because blocks may have changed since it was
            // chosen.
            if (!level.m_45756_(actor, actor.m_6972_(actor.m_20089_()).m_20393_(position))) {
                throw new IllegalStateException("Diagnostic spawn position became obstructed");
            }
            Vec3 toward = player.m_20182_().m_82546_(position);
            // This inverts the (−sin, cos) facing convention used by HollowSpawnLocator. A player
            // straight along +z from the actor gives yaw 0, and one along +x gives −90.
            float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
            actor.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);
            // All of these settings are applied before the entity is added to the level, so it
            // enters already configured.
            actor.setEncounterActive(true);
            actor.setStillObservation(true);
            actor.setEnvironmentalLightEnabled(false);
            actor.setInteriorGlowIntensity(0.60F);
            actor.setScriptedLookPosition(player.m_146892_(), 2.6F);
            if (!level.m_7967_(actor)) {
                throw new IllegalStateException("Diagnostic spawn rejected");
            }
        }

        @Override
        protected void onTick(ServerPlayer player, int elapsedTicks) {
            // Stops with ACTOR_MISSING if the entity was never created, or if it fails either of
            // its own checks.
            if (actor == null || !actor.m_6084_() || actor.m_213877_()) {
                stop(EncounterStopReason.ACTOR_MISSING);
                return;
            }
            // Completes normally once 600 ticks have passed, or once the player's distance measure
            // to the actor exceeds 4096.
            if (elapsedTicks >= DURATION_TICKS || player.m_20280_(actor) > 4096.0) {
                complete();
                return;
            }
            // The look target is refreshed every tick, because the player's eye position moves.
            actor.setScriptedLookPosition(player.m_146892_(), 2.6F);
        }

        @Override
        protected void onStop(@Nullable ServerPlayer player, EncounterStopReason reason) {
            if (actor != null) {
                actor.setEncounterActive(false);
                actor.m_146870_();
            }
        }
    }
}

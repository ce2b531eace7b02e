/*
 * Connects Forge game-bus events to the mod's server-side managers: it registers commands, drives
 * the per-tick updates and clears per-player state whenever a player's situation changes. Each
 * handler first checks that it is on the server side and acts only on `ServerLevel`s and
 * `ServerPlayer`s. Death, logout, dimension change and respawn run the same cleanup in the same
 * order: reset routine sampling, stop the encounter, release lights, then release control locks.
 * Server shutdown then tears down all shared singleton state at once.
 */
package com.calrozo.dontletitlearn.event;

import com.calrozo.dontletitlearn.command.DliCommands;
import com.calrozo.dontletitlearn.engine.control.PlayerControlLockManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineSampler;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dontletitlearn", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CommonForgeEvents {
    private CommonForgeEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        DliCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both the START and END phases, so without this check the managers
        // would advance twice per server tick. The encounter manager always ticks before the mind
        // manager.
        if (event.phase == TickEvent.Phase.END) {
            EncounterManager.INSTANCE.tick(event.getServer());
            HollowMindManager.INSTANCE.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Level ticks also fire for client levels. Only server levels are passed on, so the light
        // manager never sees client-side worlds.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            GlaresightLightManager.INSTANCE.tick(level);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // The Hollow is tracked by the light manager only while it is in a server level.
        // `onEntityLeave` below reverses this with `unbind`.
        if (event.getEntity() instanceof TheHollowEntity hollow && event.getLevel() instanceof ServerLevel) {
            GlaresightLightManager.INSTANCE.register(hollow);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof TheHollowEntity hollow && event.getLevel() instanceof ServerLevel) {
            GlaresightLightManager.INSTANCE.unbind(hollow);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unloading a level hands the whole level to the light manager, separate from any
        // per-entity `unbind` calls.
        if (event.getLevel() instanceof ServerLevel level) {
            GlaresightLightManager.INSTANCE.unload(level);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player per tick, after the player's update. The movement lock is enforced
        // before the routine sample is taken.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            PlayerControlLockManager.enforceMovementLock(player);
            RoutineSampler.INSTANCE.tick(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // `LivingDeathEvent` fires for every living entity, so only player deaths start the
        // cleanup. The lock release is given both the player and that player's `m_20148_()` value.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
            EncounterManager.INSTANCE.stop(player, EncounterStopReason.PLAYER_DIED);
            GlaresightLightManager.INSTANCE.releaseForPlayer(player);
            PlayerControlLockManager.releaseAll(player, player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs the same cleanup as death but with a disconnect reason, and also tells the mind
        // manager that the player left.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
            EncounterManager.INSTANCE.stop(player, EncounterStopReason.PLAYER_DISCONNECTED);
            GlaresightLightManager.INSTANCE.releaseForPlayer(player);
            PlayerControlLockManager.releaseAll(player, player.m_20148_());
            HollowMindManager.INSTANCE.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login only resets sampling and notifies the mind manager. No encounter is stopped,
        // because that already happened at logout.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
            HollowMindManager.INSTANCE.onJoin(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The full cleanup runs here too, followed by `onDimensionChanged` on the mind manager.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
            EncounterManager.INSTANCE.stop(player, EncounterStopReason.PLAYER_CHANGED_DIMENSION);
            GlaresightLightManager.INSTANCE.releaseForPlayer(player);
            PlayerControlLockManager.releaseAll(player, player.m_20148_());
            HollowMindManager.INSTANCE.onDimensionChanged(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // This repeats the death cleanup, still using `PLAYER_DIED` as the reason, and then reuses
        // the mind manager's dimension-change hook.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
            EncounterManager.INSTANCE.stop(player, EncounterStopReason.PLAYER_DIED);
            GlaresightLightManager.INSTANCE.releaseForPlayer(player);
            PlayerControlLockManager.releaseAll(player, player.m_20148_());
            HollowMindManager.INSTANCE.onDimensionChanged(player);
        }
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Teleporting only resets routine sampling, so encounters, lights and locks all stay as
        // they are.
        if (event.getEntity() instanceof ServerPlayer player) {
            RoutineSampler.INSTANCE.reset(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Stops every encounter before the other managers are cleared, so the stop logic still
        // sees intact mind, sampler and light state.
        EncounterManager.INSTANCE.stopAll(event.getServer(), EncounterStopReason.SERVER_STOPPING);
        HollowMindManager.INSTANCE.onServerStopping(event.getServer());
        RoutineSampler.INSTANCE.clear();
        GlaresightLightManager.INSTANCE.reset();
    }
}

/*
 * Records, per player UUID, which owners hold each PlayerControl, and keeps a movement-locked
 * player pinned to an anchor position. A control counts as locked while its owner set is
 * non-empty, so several owners can share it and it stays locked until the last one lets go. Only
 * transitions of the movement lock send a ClientboundMovementLockPacket: first owner added, last
 * owner removed, or everything released. enforceMovementLock pulls a drifting player back to the
 * anchor and drops stale locks, while moveScripted lets a movement owner shift the player and the
 * anchor together. All state lives in one static map.
 */
package com.calrozo.dontletitlearn.engine.control;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundMovementLockPacket;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Locks each player control independently and enforces server-owned player movement. */
public final class PlayerControlLockManager {
    /**
     * Squared horizontal limit: 0.01 allows a drift of 0.1 blocks before a teleport back.
     */
    private static final double HORIZONTAL_TOLERANCE_SQUARED = 0.01;
    private static final double VERTICAL_TOLERANCE = 0.25;
    /**
     * Keyed by UUID, so unlock and releaseAll work even when no ServerPlayer is available.
     */
    private static final Map<UUID, PlayerLocks> LOCKS = new HashMap<>();

    private PlayerControlLockManager() {
    }

    /**
     * Owner sets ignore duplicates, so locking the same owner twice changes nothing. An empty
     * controls set still leaves a record with no locks in the map.
     */
    public static void lock(ServerPlayer player, UUID owner, EnumSet<PlayerControl> controls) {
        PlayerLocks locks = LOCKS.computeIfAbsent(player.m_20148_(), ignored -> new PlayerLocks(player));
        boolean movementWasLocked = locks.isLocked(PlayerControl.PLAYER_MOVEMENT);
        controls.forEach(control -> locks.owners.get(control).add(owner));
        // The anchor and dimension are reset only on the unlocked-to-locked movement transition. A
        // second owner locking movement therefore keeps the first owner's anchor.
        if (!movementWasLocked && locks.isLocked(PlayerControl.PLAYER_MOVEMENT)) {
            locks.anchor = player.m_20182_();
            locks.dimension = player.m_9236_().m_46472_();
            notifyMovementLock(player, true);
        }
    }

    /** Releases one owner's lock; an active movement lock remains if another owner still holds it. */
    public static void unlock(@Nullable ServerPlayer player, UUID playerId, UUID owner) {
        // An unknown player id is a no-op.
        PlayerLocks locks = LOCKS.get(playerId);
        if (locks == null) {
            return;
        }
        boolean movementWasLocked = locks.isLocked(PlayerControl.PLAYER_MOVEMENT);
        // The owner is removed from every control, not only the ones it originally locked.
        locks.owners.values().forEach(owners -> owners.remove(owner));
        boolean movementReleased = movementWasLocked && !locks.isLocked(PlayerControl.PLAYER_MOVEMENT);
        if (locks.isEmpty()) {
            LOCKS.remove(playerId);
        }
        // A null player still has its record removed but receives no packet.
        if (movementReleased && player != null) {
            notifyMovementLock(player, false);
        }
    }

    /** Removes every lock held on the player, regardless of owner. */
    public static void releaseAll(@Nullable ServerPlayer player, UUID playerId) {
        // The record is removed first, and the removed copy decides whether an unlock packet is
        // sent.
        PlayerLocks removed = LOCKS.remove(playerId);
        if (removed != null && removed.isLocked(PlayerControl.PLAYER_MOVEMENT) && player != null) {
            notifyMovementLock(player, false);
        }
    }

    public static boolean isLocked(UUID playerId, PlayerControl control) {
        PlayerLocks locks = LOCKS.get(playerId);
        return locks != null && locks.isLocked(control);
    }

    /** Moves the player for an owner holding the movement lock and updates the lock anchor. */
    public static void moveScripted(ServerPlayer player, UUID owner, Vec3 position) {
        PlayerLocks locks = LOCKS.get(player.m_20148_());
        // Callers that do not hold movement, and players now in another dimension, are silently
        // ignored.
        if (locks == null || !locks.owners.get(PlayerControl.PLAYER_MOVEMENT).contains(owner)
                || player.m_9236_().m_46472_() != locks.dimension) {
            return;
        }
        // The anchor is set to the target before moving, so later enforcement pulls toward the
        // target wherever the move step leaves the player.
        locks.anchor = position;
        Vec3 movement = position.m_82546_(player.m_20182_());
        // Displacements with a squared length of 1.0E-8 or less are skipped.
        if (movement.m_82556_() > 1.0E-8) {
            player.m_6478_(MoverType.SELF, movement);
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Holds a movement-locked player at the lock anchor, releasing the lock if the player
     * is dead or has changed dimension.
     */
    public static void enforceMovementLock(ServerPlayer player) {
        PlayerLocks locks = LOCKS.get(player.m_20148_());
        if (locks == null || !locks.isLocked(PlayerControl.PLAYER_MOVEMENT)) {
            return;
        }
        // Death or a dimension change releases every lock, which also sends the unlock packet.
        if (player.m_21224_() || player.m_9236_().m_46472_() != locks.dimension) {
            DontLetItLearn.LOGGER.warn("Releasing stale movement lock for {}", player.m_36316_().getName());
            releaseAll(player, player.m_20148_());
            return;
        }
        player.m_6858_(false);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // With anchor (0,64,0), a player at (0.2,64.1,0) has a squared horizontal distance of
        // 0.04, which exceeds 0.01 and triggers a teleport. A player at (0.05,64.2,0.05) gives
        // 0.005 horizontally and 0.2 vertically, so stays in place.
        Vec3 difference = player.m_20182_().m_82546_(locks.anchor);
        double horizontalDistanceSquared = difference.f_82479_ * difference.f_82479_ + difference.f_82481_ * difference.f_82481_;
        if (horizontalDistanceSquared > HORIZONTAL_TOLERANCE_SQUARED || Math.abs(difference.f_82480_) > VERTICAL_TOLERANCE) {
            // The teleport keeps the player's current rotation, so only position is corrected.
            player.f_8906_.m_9774_(locks.anchor.f_82479_, locks.anchor.f_82480_, locks.anchor.f_82481_, player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * Drops every record without sending any unlock packets.
     */
    public static void clear() {
        LOCKS.clear();
    }

    private static void notifyMovementLock(ServerPlayer player, boolean locked) {
        // A send failure is logged and swallowed, so the lock change that triggered it still takes
        // effect.
        try {
            ModNetwork.sendToPlayer(player, new ClientboundMovementLockPacket(locked));
        } catch (Exception exception) {
            DontLetItLearn.LOGGER.error(
                    "Failed to send movement lock state {} to {}",
                    locked,
                    player.m_36316_().getName(),
                    exception);
        }
    }

    /**
     * One owner set per control is created up front, so owners.get never returns null for any
     * PlayerControl.
     */
    private static final class PlayerLocks {
        private final EnumMap<PlayerControl, Set<UUID>> owners = new EnumMap<>(PlayerControl.class);
        private Vec3 anchor;
        private ResourceKey<Level> dimension;

        private PlayerLocks(ServerPlayer player) {
            for (PlayerControl control : PlayerControl.values()) {
                owners.put(control, new HashSet<>());
            }
            // These initial values are replaced when movement first becomes locked through lock.
            this.anchor = player.m_20182_();
            this.dimension = player.m_9236_().m_46472_();
        }

        private boolean isLocked(PlayerControl control) {
            return !owners.get(control).isEmpty();
        }

        private boolean isEmpty() {
            return owners.values().stream().allMatch(Set::isEmpty);
        }
    }
}

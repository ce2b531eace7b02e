/*
 * Places and removes temporary scan-light blocks in each server level for Hollow entities, and
 * tracks which owner wants which light level at each position. Hollows join through register or
 * bindToPlayer. Every UPDATE_INTERVAL_TICKS, tick samples rays for each live owner, asks
 * GlaresightLightSelector for the wanted lights and passes them to WorldState.reconcile, which
 * writes or removes blocks. A Cell records each owner's requested level and the block shows the
 * highest one, so overlapping owners share a cell and its block is removed only with the last
 * contribution. While suspended, every owner is reconciled to an empty set.
 */
package com.calrozo.dontletitlearn.engine.glaresight.light;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightSelector.Selection;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler.RaySample;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightDebugMode;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;
import com.calrozo.dontletitlearn.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class GlaresightLightManager {
    public static final GlaresightLightManager INSTANCE = new GlaresightLightManager();
    /**
     * tick does work only on game times divisible by this value: time 100 and time 102 run an
     * update, time 101 is skipped.
     */
    public static final int UPDATE_INTERVAL_TICKS = 2;
    /**
     * Stored as the square of 64 (4096) because it is compared directly against the value from
     * m_20280_.
     */
    private static final double DEBUG_RANGE_SQUARED = 64.0 * 64.0;

    /**
     * Per-level light state, keyed by level identity. A level gets an entry only when a Hollow in
     * it is registered.
     */
    private final Map<ServerLevel, WorldState> worlds = new IdentityHashMap<>();
    /**
     * Maps a Hollow's UUID to the UUID of the player it is bound to. releaseForPlayer reads this,
     * and each Hollow has at most one player.
     */
    private final Map<UUID, UUID> debugOwnerPlayers = new HashMap<>();
    /**
     * While true, tick reconciles every owner to no lights. clearAllAndSuspend sets it, and resume
     * and reset clear it.
     */
    private boolean suspended;

    private GlaresightLightManager() {
    }

    public void register(final TheHollowEntity hollow) {
        // Only Hollows in a ServerLevel are tracked. computeIfAbsent keeps an existing Owner and
        // its lights when the same Hollow registers again.
        if (hollow.m_9236_() instanceof ServerLevel serverLevel)
            world(serverLevel).owners.computeIfAbsent(hollow.m_20148_(), ignored -> new Owner());
    }

    public void bindToPlayer(final TheHollowEntity hollow, final ServerPlayer player) {
        register(hollow);
        // Rebinding overwrites the previous player for this Hollow.
        this.debugOwnerPlayers.put(hollow.m_20148_(), player.m_20148_());
    }

    public void unbind(final TheHollowEntity hollow) {
        // Removes the Hollow's lights only in the level it is in now. The UUID overload below
        // drops only the player binding.
        if (hollow.m_9236_() instanceof ServerLevel serverLevel) clearOwner(serverLevel, hollow.m_20148_());
        unbind(hollow.m_20148_());
    }

    public void unbind(final UUID hollowId) {
        this.debugOwnerPlayers.remove(hollowId);
    }

    public void releaseForPlayer(final ServerPlayer player) {
        // Matching ids are gathered first because the loop below removes entries from
        // debugOwnerPlayers. The map cannot be edited while it is being iterated.
        final List<UUID> actors = new ArrayList<>();
        for (final var entry : this.debugOwnerPlayers.entrySet())
            if (entry.getValue().equals(player.m_20148_())) actors.add(entry.getKey());
        for (final UUID actorId : actors) {
            // Every level is searched for the Hollow's id. Glow and debug mode are reset only
            // where the entity is found, but lights are cleared in every level that lists it.
            for (final var entry : this.worlds.entrySet()) {
                if (entry.getValue().owners.containsKey(actorId)) {
                    if (entry.getKey().m_8791_(actorId) instanceof TheHollowEntity hollow) {
                        hollow.setInteriorGlowIntensity(0.0F);
                        hollow.setScanLightDebugMode(GlaresightDebugMode.NORMAL);
                    }
                    clearOwner(entry.getKey(), actorId);
                }
            }
            this.debugOwnerPlayers.remove(actorId);
        }
    }

    public void tick(final ServerLevel level) {
        final WorldState state = this.worlds.get(level);
        // A missing state means no Hollow was ever registered in this level.
        if (state == null || level.m_46467_() % UPDATE_INTERVAL_TICKS != 0L) return;
        // Forgets cells whose block was replaced before reconciling, so the later steps never
        // overwrite or remove the other block.
        state.relinquishReplacedBlocks(level);
        // Iterates over a copy because clearOwner removes entries from owners during the loop.
        for (final UUID ownerId : List.copyOf(state.owners.keySet())) {
            try {
                final Entity entity = level.m_8791_(ownerId);
                if (!(entity instanceof TheHollowEntity hollow) || !hollow.m_6084_()) {
                    // The owner is dropped completely when its entity is gone, is not a Hollow, or
                    // fails m_6084_.
                    clearOwner(level, ownerId);
                    continue;
                }
                if (this.suspended || !hollow.isEnvironmentalLightEnabled() || hollow.getInteriorGlowIntensity() <= 0.0F) {
                    // Reconciling to an empty map removes the lights but keeps the Owner entry, so
                    // lighting comes back on a later tick once these conditions clear.
                    state.reconcile(level, ownerId, Map.of());
                    continue;
                }
                final List<RaySample> rays = GlaresightLightSampler.sample(level, hollow);
                final Selection selection = GlaresightLightSelector.selectDetailed(level, rays);
                state.reconcile(level, ownerId, selection.lights());
                if (ReleaseRuntime.developmentToolsEnabled() && hollow.getScanLightDebugMode() == GlaresightDebugMode.ALL)
                    GlaresightLightDiagnostics.logUpdate(level, hollow, rays, selection, state.owners.get(ownerId).lights.size());
                // The debug packet goes only to players in this level within the 64-block range.
                if (ReleaseRuntime.developmentToolsEnabled() && hollow.getScanLightDebugMode() != GlaresightDebugMode.NORMAL) {
                    final ClientboundScanLightDebugPacket packet = new ClientboundScanLightDebugPacket(
                            hollow.m_19879_(), hollow.getScanLightDebugMode(), rays, state.owners.get(ownerId).lights.keySet());
                    for (final ServerPlayer player : level.m_6907_())
                        if (player.m_20280_(hollow) <= DEBUG_RANGE_SQUARED)
                            ModNetwork.sendToPlayer(player, packet);
                }
            } catch (final RuntimeException exception) {
                // A failure is contained to this owner: it is logged, the owner's lights are
                // cleared, and the other owners still update.
                DontLetItLearn.LOGGER.error("[Glaresight] Light update failed for Hollow {}; clearing its lights", ownerId, exception);
                clearOwner(level, ownerId);
            }
        }
    }

    public boolean owns(final ServerLevel level, final BlockPos pos) {
        final WorldState state = this.worlds.get(level);
        // True when any owner currently contributes to the position.
        return state != null && state.cells.containsKey(pos);
    }

    public void clearOwner(final ServerLevel level, final UUID ownerId) {
        final WorldState state = this.worlds.get(level);
        if (state != null) state.clearOwner(level, ownerId);
    }

    /**
     * Unlike clearOwner, this keeps the owner registered, so its lights can return on the next
     * tick.
     */
    public void clearLightsNow(final ServerLevel level, final UUID ownerId) {
        final WorldState state = this.worlds.get(level);
        if (state != null && state.owners.containsKey(ownerId))
            state.reconcile(level, ownerId, Map.of());
    }

    public int clearAllAndSuspend() {
        this.suspended = true;
        // The returned count is the number of cells that existed before clearing.
        final int removed = clearAll();
        DontLetItLearn.LOGGER.debug("[Glaresight] Cleared {} temporary light cells; lighting suspended", removed);
        return removed;
    }

    public void resume() {
        this.suspended = false;
    }

    public void unload(final ServerLevel level) {
        // The level's state is removed from the map first, then its scan-light blocks are taken
        // out.
        final WorldState state = this.worlds.remove(level);
        if (state != null) state.clearAll(level);
    }

    public void reset() {
        // Runs before the maps are emptied so that placed blocks are still removed.
        clearAll();
        this.worlds.clear();
        this.debugOwnerPlayers.clear();
        this.suspended = false;
    }

    private int clearAll() {
        int count = 0;
        for (final var entry : this.worlds.entrySet()) {
            count += entry.getValue().cells.size();
            entry.getValue().clearAll(entry.getKey());
        }
        return count;
    }

    private WorldState world(final ServerLevel level) {
        return this.worlds.computeIfAbsent(level, ignored -> new WorldState());
    }

    /**
     * owners holds each owner's wanted positions and levels, and cells holds the per-owner
     * contributions at each position. reconcile and removeContribution keep the two maps mirrored.
     */
    private static final class WorldState {
        private final Map<UUID, Owner> owners = new HashMap<>();
        private final Map<BlockPos, Cell> cells = new HashMap<>();

        /**
         * Applies the wanted lights, then removes any of the owner's lights that are no longer
         * wanted. Example: with current lights {A:10, B:8} and desired {B:8, C:12}, B is skipped
         * if its block is present, C is placed at 12, and A's contribution is removed. Positions
         * holding some other block are skipped and not recorded.
         */
        private void reconcile(final ServerLevel level, final UUID ownerId, final Map<BlockPos, Integer> desired) {
            final Owner owner = this.owners.computeIfAbsent(ownerId, ignored -> new Owner());
            for (final var entry : desired.entrySet()) {
                final BlockPos pos = entry.getKey();
                final BlockState present = level.m_8055_(pos);
                if (!present.m_60795_() && !present.m_60713_(ModBlocks.SCAN_LIGHT.get())) continue;
                owner.lights.put(pos, entry.getValue());
                final Cell cell = this.cells.computeIfAbsent(pos, ignored -> new Cell());
                final Integer previous = cell.contributions.put(ownerId, entry.getValue());
                // Rewriting is skipped only when the same level was already recorded and the block
                // still passes !m_60795_. If the block is gone, apply puts it back.
                if (previous != null && previous == entry.getValue() && !present.m_60795_()) continue;
                apply(level, pos, cell);
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (final BlockPos pos : List.copyOf(owner.lights.keySet())) {
                if (desired.containsKey(pos)) continue;
                owner.lights.remove(pos);
                removeContribution(level, ownerId, pos);
            }
        }

        private void removeContribution(final ServerLevel level, final UUID ownerId, final BlockPos pos) {
            final Cell cell = this.cells.get(pos);
            if (cell == null) return;
            cell.contributions.remove(ownerId);
            // When the last contribution goes, the cell is dropped and the block is removed, but
            // only if it is still a scan light. Otherwise the block is re-leveled to the maximum
            // of the remaining contributions.
            if (cell.contributions.isEmpty()) {
                this.cells.remove(pos);
                if (level.m_8055_(pos).m_60713_(ModBlocks.SCAN_LIGHT.get()))
                    level.m_7471_(pos, false);
            } else apply(level, pos, cell);
        }

        private void apply(final ServerLevel level, final BlockPos pos, final Cell cell) {
            final BlockState current = level.m_8055_(pos);
            if (!current.m_60795_() && !current.m_60713_(ModBlocks.SCAN_LIGHT.get())) return;
            // The block shows the strongest request: contributions of 7 and 12 give level 12.
            final int target = cell.contributions.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            // If every contribution is zero or less, nothing is written.
            if (target <= 0) return;
            // Writes only when the block is absent or its level differs, which avoids repeated
            // block updates.
            if (current.m_60795_() || current.m_61143_(GlaresightLightBlock.LEVEL) != target)
                level.m_7731_(pos, ModBlocks.SCAN_LIGHT.get().m_49966_()
                        .m_61124_(GlaresightLightBlock.LEVEL, target), 3);
        }

        /**
         * Cells whose block is no longer a scan light are forgotten in cells and in every owner's
         * lights, without touching the block.
         */
        private void relinquishReplacedBlocks(final ServerLevel level) {
            for (final BlockPos pos : List.copyOf(this.cells.keySet())) {
                if (level.m_8055_(pos).m_60713_(ModBlocks.SCAN_LIGHT.get())) continue;
                this.cells.remove(pos);
                for (final Owner owner : this.owners.values()) owner.lights.remove(pos);
            }
        }

        private void clearOwner(final ServerLevel level, final UUID ownerId) {
            // The owner is removed before its contributions, so a later reconcile would create a
            // fresh Owner.
            final Owner owner = this.owners.remove(ownerId);
            if (owner == null) return;
            for (final BlockPos pos : List.copyOf(owner.lights.keySet()))
                removeContribution(level, ownerId, pos);
        }

        private void clearAll(final ServerLevel level) {
            for (final BlockPos pos : List.copyOf(this.cells.keySet())) {
                if (level.m_8055_(pos).m_60713_(ModBlocks.SCAN_LIGHT.get())) level.m_7471_(pos, false);
            }
            this.cells.clear();
            // Owner entries are kept, so registered Hollows light up again on the next tick unless
            // suspended.
            for (final Owner owner : this.owners.values()) owner.lights.clear();
        }
    }

    private static final class Owner {
        private final Map<BlockPos, Integer> lights = new HashMap<>();
    }

    private static final class Cell {
        private final Map<UUID, Integer> contributions = new HashMap<>();
    }
}

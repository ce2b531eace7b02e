/*
 * Writes debug log lines describing one Glaresight scan update for a TheHollowEntity. logUpdate
 * emits one SCAN_RAY line per ray that carries diagnostics. That line covers the ray's glass
 * crossings, transmission, terminal hit and level values, and whether the
 * GlaresightLightSelector.Selection chose it and its light block is present. A single SCAN_SUMMARY
 * line with totals follows. All fractional numbers are printed through decimal.
 */
package com.calrozo.dontletitlearn.engine.glaresight.light;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightRayTracer;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModBlocks;

import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.minecraft.server.level.ServerLevel;

final class GlaresightLightDiagnostics {
    /**
     * Reported in every SCAN_RAY line with a "(not applied)" note; nothing here computes with it.
     */
    private static final float DISTANCE_ATTENUATION = 1F;

    private GlaresightLightDiagnostics() {
    }

    static void logUpdate(ServerLevel level,
                          TheHollowEntity hollow,
                          List<GlaresightLightSampler.RaySample> rays,
                          GlaresightLightSelector.Selection selection,
                          int appliedLights) {
        int successfulRays = 0;
        int transmissiveRays = 0;
        double transmissionAverage = 0D;
        StringJoiner rawLevels = new StringJoiner(", ", "[", "]");

        for (int index = 0; index < rays.size(); index++) {
            GlaresightLightSampler.RaySample ray = rays.get(index);
            GlaresightLightSampler.Diagnostics diagnostics = ray.diagnostics();
            // Rays without diagnostics get no SCAN_RAY line and add nothing to the counts, the
            // transmission sum or the raw level list.
            if (diagnostics == null) continue;

            if (ray.hit() != null) successfulRays++;
            // A ray counts as transmissive when it crossed at least one glass block, whether pane
            // or full.
            if (!diagnostics.glassCrossings().isEmpty()) transmissiveRays++;
            transmissionAverage += ray.transmission();
            rawLevels.add(Integer.toString(ray.level()));

            int paneCrossings = 0;
            int fullCrossings = 0;
            StringJoiner crossings = new StringJoiner(", ", "[", "]");
            for (GlaresightRayTracer.Crossing crossing : diagnostics.glassCrossings()) {
                if (crossing.pane()) paneCrossings++;
                else fullCrossings++;
                // Each crossing is shown as block@pos -> the transmission remaining after it.
                crossings.add(crossing.block() + "@" + crossing.pos()
                        + " -> " + decimal(crossing.transmissionAfter()));
            }

            boolean hasCandidate = ray.lightPosition() != null;
            boolean selected = selection.selected(ray);
            // Applied also requires the candidate cell to hold the SCAN_LIGHT block right now, so
            // a selected ray whose light is not in the world logs applied=false.
            boolean applied = selected && hasCandidate
                    && level.m_8055_(ray.lightPosition()).m_60713_(ModBlocks.SCAN_LIGHT.get());
            // The selection is asked for a reason only for unselected rays; selected ones log
            // "none".
            String rejection = selected ? "none" : selection.rejectionReason(level, rays, index);

            // A ray without a hit reports MAX_DISTANCE as its distance; radialWeight is baseLevel
            // divided by 9, so baseLevel 6 logs 0.6667.
            DontLetItLearn.LOGGER.debug(
                    "[Glaresight] SCAN_RAY hollow={} tick={} ray={} initial={} crossings={} panes={} fullGlass={} transmission={} terminalBlock={} terminalCell={} terminalHit={} distance={} distanceAttenuation={} radialWeight={} baseLevel={} rawLevel={} roundedLevel={} candidate={} candidateCell={} selected={} applied={} rejection={}",
                    hollow.m_20148_(), level.m_46467_(), index,
                    decimal(diagnostics.initialIntensity()), crossings,
                    paneCrossings, fullCrossings,
                    decimal(ray.transmission()),
                    diagnostics.terminalBlockId() == null ? "none" : diagnostics.terminalBlockId(),
                    diagnostics.terminalBlock() == null ? "none" : diagnostics.terminalBlock(),
                    ray.hit() == null ? "none" : ray.hit(),
                    decimal(ray.hit() == null ? GlaresightLightSampler.MAX_DISTANCE : ray.origin().m_82554_(ray.hit())),
                    decimal(DISTANCE_ATTENUATION) + " (not applied)",
                    decimal(diagnostics.baseLevel() / 9F),
                    diagnostics.baseLevel(),
                    decimal(diagnostics.rawLevel()),
                    ray.level(),
                    hasCandidate,
                    hasCandidate ? ray.lightPosition() : "none",
                    selected, applied, rejection);
        }

        StringJoiner selectedLevels = new StringJoiner(", ", "[", "]");
        // Levels appear in the iteration order of the selection's lights map.
        selection.lights().values().forEach(value -> selectedLevels.add(Integer.toString(value)));
        // averageTransmission divides the summed transmissions by rays.size(), and an empty ray
        // list logs 1.0000 instead of dividing by zero.
        DontLetItLearn.LOGGER.debug(
                "[Glaresight] SCAN_SUMMARY hollow={} tick={} successfulRays={}/{} transmissiveRays={} selectedLights={} appliedLights={} averageTransmission={} rayLightLevels={} selectedLightLevels={}",
                hollow.m_20148_(), level.m_46467_(), successfulRays, rays.size(),
                transmissiveRays, selection.lights().size(), appliedLights,
                decimal(rays.isEmpty() ? 1D : transmissionAverage / rays.size()),
                rawLevels, selectedLevels);
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps the decimal separator a dot on any system locale; 0.5 becomes
        // "0.5000".
        return String.format(Locale.ROOT, "%.4f", value);
    }
}

/*
 * Builds a text diagnostic report of building detection around the player and sends it to the
 * command source and the server log. The report starts with a detector survey at the player's
 * position and checks every cluster it found, accepted or rejected, for geometry and inside state.
 * It then matches accepted candidates against remembered buildings and describes the remembered
 * buildings near the player. It ends with a window observation preparation attempt. `insideLines`,
 * `geometryLines` and `reportLines` build the sections and are public, so callers outside
 * `inspect` can reuse them.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDetector;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingFeature;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingGeometry;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingIndicator;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;
import com.calrozo.dontletitlearn.registry.ModEntities;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Debug command reporting building detection, memory matching and window preparation diagnostics. */
public final class BuildingInspectCommands {
    private BuildingInspectCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Registers `building inspect`; running it always reports success (1), whatever the report
        // says.
        return Commands.m_82127_("building").then(Commands.m_82127_("inspect").executes(c -> {
            ServerPlayer p = c.getSource().m_81375_();
            // Each line goes to the command source and is also logged with `p.m_20148_()`, so the
            // full report can be read later from the server log.
            for (var line : inspect(p)) {
                c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                DontLetItLearn.LOGGER.info("[BuildingInspect] player={} {}", p.m_20148_(), line);
            }
            return 1;
        }));
    }

    public static List<String> inspect(ServerPlayer player) {
        var level = player.m_284548_();
        var survey = BuildingDetector.inspect(level, player.m_20182_());
        var remembered = BuildingMemoryData.get(level);
        List<String> out = new ArrayList<>();

        // Tallies indicators per feature by merging 1L per indicator; a feature with no indicators
        // prints as 0, e.g. three door and one bed indicator give doors=3 beds=1 glass/panes=0.
        var counts = new EnumMap<BuildingFeature, Long>(BuildingFeature.class);
        for (var i : survey.indicators()) counts.merge(i.feature(), 1L, Long::sum);
        // The rejected count is derived rather than counted: five clusters with two accepted print
        // accepted=2 rejected=3.
        int accepted = (int) survey.clusters().stream().filter(BuildingDetector.ClusterReport::accepted).count();
        out.add("A detector: indicators=" + survey.indicators().size()
            + " doors=" + counts.getOrDefault(BuildingFeature.DOOR, 0L)
            + " beds=" + counts.getOrDefault(BuildingFeature.BED, 0L)
            + " glass/panes=" + counts.getOrDefault(BuildingFeature.WINDOW, 0L)
            + " storage=" + counts.getOrDefault(BuildingFeature.STORAGE, 0L)
            + " crafting/furnace=" + counts.getOrDefault(BuildingFeature.UTILITY, 0L));
        out.add("A clusters: entered=" + survey.clusters().size() + " accepted=" + accepted
            + " rejected=" + (survey.clusters().size() - accepted) + " unloadedChunks="
            + survey.unloadedChunks() + " indicatorLimit=" + survey.indicatorLimit());

        int candidateNo = 0;
        List<BuildingMemory> detected = new ArrayList<>();
        for (var cluster : survey.clusters()) {
            var evidence = cluster.evidence();
            // Rejected clusters get a candidate built from their own indicators, score and feature
            // bounds, so they still go through the same geometry and inside checks as accepted
            // ones.
            var candidate = cluster.accepted() ? cluster.candidate()
                : new BuildingCandidate(cluster.indicators(), cluster.score(), cluster.featureBounds());
            var temp = KnownBuildingContext.detected(level, candidate);
            // Only accepted clusters join `detected`, so the selection below never picks a
            // rejected cluster.
            if (cluster.accepted()) detected.add(temp);
            // `candidateNo` counts from 0 across every cluster, so numbers also cover rejected
            // clusters.
            out.add("Candidate " + (candidateNo++) + " temporaryId=" + temp.id()
                + " center=" + candidate.center() + " detectorScore=" + cluster.score()
                + " qualifies=" + cluster.accepted());
            out.addAll(geometryLines(temp));
            out.addAll(reportLines(KnownBuildingContext.inspect(level, temp, player.m_20182_())));
            out.add("Cluster: features=" + cluster.indicators().stream().collect(
                    Collectors.groupingBy(BuildingIndicator::feature, Collectors.counting()))
                + " score=" + cluster.score() + " categories=" + cluster.categories()
                + " legacyQualified=" + cluster.legacyQualified()
                + " qualifies=" + cluster.accepted()
                + " reason=" + cluster.reason());
            // Structural bounds and evidence may be null for a cluster and are printed as N/A
            // instead of being dereferenced.
            out.add("Feature bounds=" + cluster.featureBounds() + " structural bounds="
                + (cluster.structuralBounds() == null ? "N/A" : cluster.structuralBounds())
                + " roofColumns/walls/floor="
                + (evidence == null ? "N/A" : evidence.roofColumns() + "/"
                    + evidence.wallDirections() + "/" + evidence.floor()));
        }
        // A null selection, when no accepted cluster is chosen for the player's position, prints
        // as NONE.
        var selectedDetected = KnownBuildingContext.select(level, player.m_20182_(), detected);
        out.add("Selected detected current building=" + (selectedDetected == null ? "NONE" : selectedDetected.id())
            + "; detection is read-only; autonomous still requires learned memory");
        out.add("Legacy thresholds: categories >= 3; score >= 12.0"
            + "; alternative: enclosed structure + door + window (furniture not required)");

        // Counts survey candidates that already have a remembered match; "not yet learned" is the
        // accepted count minus this, e.g. 3 accepted and 1 match print 2.
        int rememberedMatches = 0;
        for (var c : survey.candidates()) {
            if (remembered.findMatching(level, c) != null) rememberedMatches++;
        }
        out.add("B BuildingMemory matching: entered=" + accepted + " remembered=" + rememberedMatches
            + " not yet learned=" + (accepted - rememberedMatches)
            + "; detection alone never creates memory");
        out.addAll(insideLines(player));

        // Diagnostic lines are added only when the attempt has a context whose result is SUCCESS;
        // otherwise a single NOT_RUN line stands in for those stages. The preparation line is
        // added separately whenever a preparation exists.
        var attempt = WindowObservationPreparation.tryPrepare(player);
        out.add("D->H preparation result=" + attempt.result());
        if (attempt.context() != null && attempt.context().result() == WindowObservationStartResult.SUCCESS) {
            out.addAll(attempt.diagnostics().lines());
        } else {
            out.add("E/F/G/H: NOT_RUN (current-building eligibility failed; positions=N/A)");
        }
        if (attempt.preparation() != null) {
            out.add("Selected group=" + attempt.preparation().windowCells()
                + " actor=" + attempt.preparation().position()
                + " distanceToPlayer=" + attempt.preparation().distanceToPlayer()
                + " distanceToWindow=" + attempt.preparation().distanceToWindow());
        }
        // The dimensions come from the registered entity type; the eye height and proximity
        // figures are fixed text, not read from anything.
        out.add("Real Hollow AABB dimensions=" + ModEntities.THE_HOLLOW.get().m_20680_()
            + " eyeHeight=6.0625 proximityMin=6.0");
        // Returns an unmodifiable copy of the collected lines.
        return List.copyOf(out);
    }

    /**
     * Lists remembered buildings within 64 blocks of the player's block position with their inside
     * checks. Unlike `inspect`, it returns its working list directly.
     */
    public static List<String> insideLines(ServerPlayer player) {
        var remembered = BuildingMemoryData.get(player.m_284548_());
        var nearby = remembered.near(player.m_284548_(), player.m_20183_(), 64.0D);
        List<String> out = new ArrayList<>();
        out.add("Player block=" + player.m_20183_()
            + " precise XYZ=" + String.format(Locale.ROOT, "(%.6f, %.6f, %.6f)",
            player.m_20185_(), player.m_20186_(), player.m_20189_()));
        // `containing` counts remembered buildings whose inside test passes; the rest are reported
        // as rejected. The resolved building at the next step is chosen on its own and is not
        // derived from this count.
        int containing = 0;
        for (var building : nearby) {
            if (KnownBuildingContext.inside(player.m_284548_(), building, player.m_20182_())) containing++;
        }
        var selected = KnownBuildingContext.resolve(player);
        out.add("C current remembered building: entered=" + nearby.size() + " inside=" + containing
            + " rejected=" + (nearby.size() - containing)
            + " result=" + selected.result()
            + " selected=" + (selected.building() == null ? "NONE" : selected.building().id()));
        for (var building : nearby) {
            // Rebuilds an indicator list from the stored door, window, bed, storage and utility
            // positions, so the detector's scoring can recompute a feature score for a remembered
            // building.
            List<BuildingIndicator> indicators = new ArrayList<>();
            building.doors().forEach(p -> indicators.add(new BuildingIndicator(p, BuildingFeature.DOOR)));
            building.windows().forEach(p -> indicators.add(new BuildingIndicator(p, BuildingFeature.WINDOW)));
            building.beds().forEach(p -> indicators.add(new BuildingIndicator(p, BuildingFeature.BED)));
            building.storage().forEach(p -> indicators.add(new BuildingIndicator(p, BuildingFeature.STORAGE)));
            building.utilities().forEach(p -> indicators.add(new BuildingIndicator(p, BuildingFeature.UTILITY)));
            out.add("Remembered candidate id=" + building.id() + " center=" + building.center()
                + " featureScore=" + BuildingDetector.score(indicators)
                + " familiarity=" + building.familiarity());
            out.addAll(geometryLines(building));
            out.addAll(reportLines(KnownBuildingContext.inspect(player.m_284548_(), building, player.m_20182_())));
        }
        return out;
    }

    /**
     * Prints one indented geometry line. The error suffix joins one tag per failed check and is
     * shown only when geometry is not consistent. For example, valid bounds with the center
     * outside both bounds give " CENTER_OUTSIDE_RAW_BOUNDS CENTER_OUTSIDE_EXPANDED_BOUNDS".
     * Distances use Locale.ROOT so the decimal separator is always a point.
     */
    public static List<String> geometryLines(BuildingMemory building) {
        var g = BuildingGeometry.inspect(building);
        String errors = (g.validBounds() ? "" : " INVALID_BOUNDS")
            + (g.centerInsideRaw() ? "" : " CENTER_OUTSIDE_RAW_BOUNDS")
            + (g.centerInsideExpanded() ? "" : " CENTER_OUTSIDE_EXPANDED_BOUNDS");
        return List.of("  geometry=" + (g.consistent() ? "CONSISTENT" : "GEOMETRY INCONSISTENT:" + errors)
            + " center=" + building.center()
            + " centerInsideRaw=" + g.centerInsideRaw()
            + " centerInsideExpanded=" + g.centerInsideExpanded()
            + " centerDistanceToRaw=" + String.format(Locale.ROOT, "%.3f", g.rawDistance())
            + " centerDistanceToExpanded=" + String.format(Locale.ROOT, "%.3f", g.expandedDistance())
            + " containedFeatures=" + g.containedFeatures() + "/" + g.features());
    }

    /**
     * Turns one inside report into four indented lines: both bounds, the raw bounds per axis, the
     * containment tests for the player position, and the structure result. A null structure prints
     * roof, floor and loaded as false and its counts as 0.
     */
    public static List<String> reportLines(KnownBuildingContext.InsideReport r) {
        var structure = r.structure();
        return List.of(
            "  raw bounds=" + r.rememberedBounds() + " expanded containment bounds=" + r.containmentBounds(),
            "  minX/maxX=" + r.rememberedBounds().f_82288_ + "/" + r.rememberedBounds().f_82291_
                + " minY/maxY=" + r.rememberedBounds().f_82289_ + "/" + r.rememberedBounds().f_82292_
                + " minZ/maxZ=" + r.rememberedBounds().f_82290_ + "/" + r.rememberedBounds().f_82293_,
            "  rawContains=" + r.rememberedBounds().m_82390_(r.player())
                + " expandedContains=" + r.containmentBounds().m_82390_(r.player())
                + " horizontalInside=" + r.horizontalExact()
                + " horizontalTolerant=" + r.horizontalTolerant()
                + " verticalInside=" + r.verticalExact() + " verticalTolerant=" + r.vertical()
                + " roomAssociated=" + r.structureAssociated() + " dimension=" + r.dimension(),
            "  roof=" + (structure != null && structure.roof()) + " roofColumns="
                + (structure == null ? 0 : structure.roofColumns()) + " walls="
                + (structure == null ? 0 : structure.wallDirections())
                + " floor=" + (structure != null && structure.floor())
                + " loaded=" + (structure != null && structure.loaded())
                + " insideScore=" + r.score() + " RESULT=" + (r.inside() ? "INSIDE" : "OUTSIDE")
                + " reason=" + r.reason());
    }
}

/*
 * Collects counters during one window preparation run: rejection counts per reason, named funnel
 * stages, and the sets of window groups that reached the exterior, safe and visible steps. The
 * preparation code calls the recording methods as candidates are generated and filtered, then
 * calls lines() to turn the totals into log text.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WindowPreparationDiagnostics {
    public enum Rejection {
        UNLOADED, WORLD_BORDER_OR_HEIGHT, FLUID, UNSAFE_GROUND, INSUFFICIENT_CLEARANCE,
        BLOCK_COLLISION, ENTITY_COLLISION, INSIDE_BUILDING, TOO_CLOSE_TO_PLAYER, TOO_FAR_FROM_PLAYER,
        TOO_FAR_FROM_WINDOW, INVALID_WINDOW_RAY, OPAQUE_OBSTRUCTION
    }

    public record Stage(int entered, int accepted, int rejected) {}

    private final Map<Rejection, Integer> rejections = new EnumMap<>(Rejection.class);
    private final Map<String, Stage> stages = new LinkedHashMap<>();
    /**
     * Groups are stored by equality, so a group recorded by many candidates counts once.
     */
    private final Set<Object> exteriorWindows = new HashSet<>();
    private final Set<Object> safeWindows = new HashSet<>();
    private final Set<Object> visibleWindows = new HashSet<>();
    private int generated;
    private int accepted;
    private int groups;
    private int glass;
    private boolean capped;

    /**
     * Tallies only the first filter that rejected each candidate.
     */
    public void count(Rejection reason) { rejections.merge(reason, 1, Integer::sum); }
    public void generated() { generated++; }
    public void accepted() { accepted++; }
    public void cap() { capped = true; }
    public void discovered(int glass, int groups) { this.glass = glass; this.groups = groups; }
    public void exterior(Object window) { exteriorWindows.add(window); }
    public void safe(Object window) { safeWindows.add(window); }
    public void visible(Object window) { visibleWindows.add(window); }
    /**
     * A repeated label replaces the earlier stage, and rejected is derived as entered minus
     * accepted.
     */
    public void stage(String label, int entered, int accepted) { stages.put(label, new Stage(entered, accepted, entered - accepted)); }
    public Map<Rejection, Integer> rejections() { return Map.copyOf(rejections); }
    public int generatedCount() { return generated; }
    public int acceptedCount() { return accepted; }

    public List<String> lines() {
        var result = new ArrayList<String>();
        // Each figure is a difference between successive sets, which assumes visible ⊆ safe ⊆
        // exterior, as the call order in preparation gives; for example, 5 groups, 3 exterior, 2
        // safe and 1 visible print 2, 1 and 1.
        result.add("E windows: glass=" + glass + "; connected groups=" + groups
                + "; not exterior=" + (groups - exteriorWindows.size())
                + "; no safe position=" + (exteriorWindows.size() - safeWindows.size())
                + "; LOS/player visibility failed=" + (safeWindows.size() - visibleWindows.size()));
        stages.forEach((name, stage) -> result.add(name + ": entered=" + stage.entered()
                + " accepted=" + stage.accepted() + " rejected=" + stage.rejected()));
        result.add("F candidates: entered=" + generated + " accepted=" + accepted
                + " rejected=" + (generated - accepted) + " capped=" + capped);
        result.add("First-rejection distribution: " + rejections);
        // Shows the four largest counts in descending order; the sort is stable over EnumMap
        // order, so ties follow the declaration order of Rejection.
        result.add("Top rejections: " + rejections.entrySet().stream()
                .sorted(Map.Entry.<Rejection, Integer>comparingByValue().reversed()).limit(4).toList());
        return result;
    }
}

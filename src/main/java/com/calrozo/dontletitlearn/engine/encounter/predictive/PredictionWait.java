/*
 * Counts ticks until the player arrives or the duration runs out, and MATCHED and MISSED are
 * final. With a duration of 3 and no arrival, ticks 1 and 2 return WAITING and tick 3 returns
 * MISSED.
 */
package com.calrozo.dontletitlearn.engine.encounter.predictive;

public final class PredictionWait {
    public enum Phase { WAITING, MATCHED, MISSED }
    private final int duration;
    private Phase phase = Phase.WAITING;
    private int ticks;

    public PredictionWait(int duration) { this.duration = duration; }
    public Phase phase() { return phase; }

    public Phase tick(boolean withinArrivalRadius) {
        if (phase != Phase.WAITING) return phase;
        if (withinArrivalRadius) {
            phase = Phase.MATCHED;
        } else if (++ticks >= duration) {
            phase = Phase.MISSED;
        }
        return phase;
    }
}

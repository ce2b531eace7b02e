/*
 * Advances an observation's phase once per tick from whether the player is looking and how much
 * attention has built up. After spawning it moves through observing, noticed and warning. A
 * warning that is held long enough either turns into a reaction or into a red warning exit, and an
 * exit runs its flash or fade plus a dark pause before it finishes. glow, red and faceIntensity
 * read the current phase for the visuals.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import static com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPhase.*;
import static com.calrozo.dontletitlearn.engine.encounter.observation.ObservationConfig.*;

import com.calrozo.dontletitlearn.engine.glaresight.state.FaceEmissiveStrength;

import javax.annotation.Nullable;

public class ObservationTimeline {
    /**
     * observedTicks is never reset by transitions, so only ticks spent in OBSERVING count toward
     * duration, and they add up across repeated noticed and warning spells. phaseTicks restarts at
     * 0 on each transition.
     */
    private final int duration; private final boolean reactionsEnabled; private DistantObservationPhase phase = PREPARING; private int observedTicks, phaseTicks; private boolean warningExit; private float exitGlow = WEAK_GLOW;
    public ObservationTimeline(int duration) { this(duration, false); }
    public ObservationTimeline(int duration, boolean reactionsEnabled) { this.duration = duration; this.reactionsEnabled = reactionsEnabled; }
    /**
     * When it starts an exit, beginEmergencyExit skips the fade: with phaseTicks at FADE_TICKS the
     * non-warning glow is already 0, and only DARK_PAUSE_TICKS remain before FINISHED.
     */
    public int durationTicks() { return duration; } public DistantObservationPhase phase() { return phase; } public void spawned() { transition(SPAWNING); } public void finished() { transition(FINISHED); } public void beginEmergencyExit() { beginExit(false); phaseTicks = FADE_TICKS; }
    public boolean warningExit() { return warningExit; } public int phaseTicks() { return phaseTicks; } private void transition(DistantObservationPhase next) { phase = next; phaseTicks = 0; }
    /**
     * The glow is held to 0..1 before the exit starts, and it scales the fade used by non-warning
     * exits.
     */
    public void beginExit(boolean warning, float glow) { exitGlow = Math.max(0f, Math.min(1f,glow)); beginExit(warning); }
    /**
     * Ignored once exiting or finished, so the first exit's warning flag stays in effect.
     */
    public void beginExit(boolean warning) { if(phase==EXITING||phase==FINISHED) return; warningExit=warning; transition(EXITING); }
    /**
     * phaseTicks is incremented before the switch, so the phase a transition enters reads 0 right
     * afterwards and 1 on its first own tick.
     */
    public void tick(boolean looking, double attention) {
        phaseTicks++;
        switch(phase){
            case SPAWNING -> transition(OBSERVING);
            case OBSERVING -> { if(looking && attention>=NOTICED_THRESHOLD) transition(PLAYER_NOTICED); else if(++observedTicks>=duration) beginExit(false); }
            case PLAYER_NOTICED -> { if(!looking) transition(OBSERVING); else if(attention>=WARNING_THRESHOLD) transition(WARNING); }
            case WARNING -> { if(!looking) transition(OBSERVING); else if(phaseTicks>=WARNING_COMMIT_TICKS) {
                if (reactionsEnabled) transition(REACTING); else beginExit(true);
            } }
            // For example, a warning exit lasts FINAL_RED_TICKS plus DARK_PAUSE_TICKS ticks, and a
            // normal exit lasts FADE_TICKS plus DARK_PAUSE_TICKS.
            case EXITING -> { int warningFlash=warningExit?FINAL_RED_TICKS:FADE_TICKS; if(phaseTicks>=warningFlash+DARK_PAUSE_TICKS) transition(FINISHED); }
            default -> {}
        }
    }
    public void beginReaction() { transition(REACTING); }
    /**
     * Returns to PLAYER_NOTICED, so attention has to climb past WARNING_THRESHOLD again before a
     * new warning starts.
     */
    public void rearmAfterNothing() { transition(PLAYER_NOTICED); }
    public boolean red(){ return (phase==WARNING&&ObservationConfig.warningRed(phaseTicks))||(phase==EXITING&&warningExit&&phaseTicks<FINAL_RED_TICKS); }
    /**
     * The override applies only before the exit; during EXITING and FINISHED the timeline's own
     * fade always wins.
     */
    public float faceIntensity(@Nullable Float override){
        return override != null && phase != EXITING && phase != FINISHED
                ? FaceEmissiveStrength.from(override).brightness() : glow();
    }
    /**
     * For a non-warning exit, at half of FADE_TICKS the glow is exitGlow × 0.5. A warning exit
     * instead holds NOTICED_GLOW for FINAL_RED_TICKS and then drops straight to 0.
     */
    public float glow(){ return switch(phase){ case SPAWNING,OBSERVING->WEAK_GLOW; case PLAYER_NOTICED,WARNING->NOTICED_GLOW; case EXITING->warningExit?(phaseTicks<FINAL_RED_TICKS?NOTICED_GLOW:0f):exitGlow*Math.max(0f,1f-phaseTicks/(float)FADE_TICKS); case FINISHED->0f; default->WEAK_GLOW; }; }
}

/*
 * Turns engine enum values into short player-facing English text for diagnostic and debug output.
 * Every method is a stateless static lookup, and most are switch expressions over an enum with no
 * default, so adding a constant to one of those enums stops compilation until it gets a text here.
 * Several constants often share one message where the player needs no finer detail. Only
 * encounter, reaction and building handle null; the other enum lookups throw NullPointerException
 * on null, as any switch on null does. The last two methods format tick counts and probabilities
 * for the same output.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanPhase;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPhase;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;
import com.calrozo.dontletitlearn.engine.mind.HollowMindEncounterResult;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;

import java.util.Locale;

/** Player-facing text for diagnostic values. */
final class ReleaseDiagnosticText {
    /**
     * The private constructor blocks instances, since every member is a static lookup.
     */
    private ReleaseDiagnosticText() {}

    /**
     * The result is picked by the switch alone, with no other state. Grouped cases give one
     * message for several causes, so a player cannot tell, for example, WORLD_NOT_ELIGIBLE from
     * DIMENSION_NOT_ELIGIBLE. The cooldown minute ranges are literal text and do not follow any
     * change to the real cooldown values.
     */
    static String reason(HollowMindReason reason) {
        return switch (reason) {
            case ELIGIBLE_AND_SELECTED -> "Ready to try an encounter. An appearance is still random and needs a safe place.";
            case DISABLED -> "Automatic encounters are switched off for this player.";
            case STARTUP_GRACE -> "Waiting after joining, respawning or changing dimensions.";
            case ENCOUNTER_COOLDOWN -> "Waiting after an encounter. This is normal: 2-4 minutes after distant observation, 8-14 minutes after other encounters.";
            case TIME_NOT_ELIGIBLE -> "Waiting for night. Automatic encounters do not start during the day.";
            case WORLD_NOT_ELIGIBLE, DIMENSION_NOT_ELIGIBLE -> "Automatic encounters are not supported in this dimension. Try the Overworld.";
            case ACTIVE_ENCOUNTER -> "An encounter is already running for this player.";
            case RANDOM_NOOP -> "No encounter was chosen this time. This is normal; another check will follow.";
            case BUILDING_TOO_FAMILIAR -> "The Hollow chose not to study this building this time. Familiarity, recent visits and chance affect this.";
            case CHUNKS_UNAVAILABLE -> "The required terrain is not loaded yet.";
            case SPECTATOR -> "Encounters do not start in Spectator mode.";
            case SLEEPING -> "Waiting for the player to wake up.";
            case CHANGING_DIMENSION -> "Waiting for the dimension change to finish.";
            case INVALID_PLAYER -> "The player must be alive and connected.";
            case PLAYER_UNDERGROUND, PLAYER_NOT_SURFACE -> "This observation needs the player to be above ground.";
            case NO_OBSERVATION_POSITION -> "No safe place with a clear view of the player was found.";
            case NOT_EVALUATED -> "No automatic encounter check has happened yet.";
            case DISTANT_OBSERVATION_SELECTED -> "Distant observation was chosen.";
            case WINDOW_OBSERVATION_SELECTED -> "Window observation was chosen.";
            case PREDICTIVE_OBSERVATION_SELECTED -> "Observation along a predicted route was chosen.";
            case NO_CURRENT_BUILDING -> "No remembered building was found around the player.";
            case PLAYER_OUTSIDE_BUILDING -> "The player is outside the remembered building.";
            case BUILDING_UNKNOWN -> "The Hollow has not studied this building yet.";
            case NO_WINDOW -> "No usable window was found.";
            case NO_SAFE_WINDOW_POSITION -> "No safe standing place outside a usable window was found.";
            case DIRECTION_CONTEXT_EXPIRED -> "The player has not moved along a known route recently enough.";
            case ROUTE_PREDICTION_AVAILABLE -> "A likely next route is available. A safe observation spot is still needed.";
            case NO_SAFE_PREDICTIVE_POSITION -> "A route is known, but no safe observation spot was found along it.";
            case NO_PREDICTED_TARGET -> "No suitable next location on the player's route was found.";
            case START_FAILED -> "The encounter could not start. Check the server log for details.";
            // These four reasons all mean the route memory lacks enough learned data, so they
            // share one hint that repeated travel helps.
            case NO_KNOWN_ROUTE, NO_PREVIOUS_CELL, CURRENT_EDGE_UNLEARNED, MIN_USAGE_NOT_MET ->
                "The Hollow has not learned enough of this route yet. Repeated travel helps.";
            // These seven reasons mean some route data exists but the forward prediction is
            // unreliable, which is a different message from the not-yet-learned group above.
            case ONLY_BACKTRACK_AVAILABLE, FORWARD_CONFIDENCE_TOO_LOW, LOOKAHEAD_TOO_SHORT, NO_CONTINUATION,
                 AMBIGUOUS_FORWARD_BRANCH, ROUTE_DISCONTINUITY, ROUTE_CONFIDENCE_TOO_LOW ->
                "The next part of the player's route is not predictable enough yet.";
        };
    }

    /** Maps a reason name to its text, with a fallback for names that are not reasons. */
    static String prediction(String reason) {
        // valueOf needs the exact, case-sensitive constant name: "NO_CONTINUATION" gives the
        // route-not-predictable text, while "no_continuation" or "UNKNOWN" falls through to the
        // catch. A null name makes valueOf throw NullPointerException, which this catch does not
        // handle.
        try {
            return reason(HollowMindReason.valueOf(reason));
        } catch (IllegalArgumentException failure) {
            return "No reliable route prediction is available yet.";
        }
    }

    /**
     * A null type means no encounter, shown as "None". WINDOW_OBSERVATION and WINDOW_APPEARANCE
     * both show as window observation.
     */
    static String encounter(EncounterType type) {
        if (type == null) return "None";
        return switch (type) {
            case SCAN -> "Player scan";
            case BUILDING_SCAN -> "Building scan";
            case DISTANT_OBSERVATION -> "Distant observation";
            case WINDOW_OBSERVATION, WINDOW_APPEARANCE -> "Window observation";
            case PREDICTIVE_OBSERVATION -> "Route observation";
            case HOUSE_INTRUSION -> "House intrusion";
            case CHASE -> "Chase";
            case WORLD_DISTORTION -> "World distortion";
        };
    }

    /**
     * Null means the building scan has not picked a reaction yet, so it gets its own text instead
     * of an exception.
     */
    static String reaction(BuildingScanReaction reaction) {
        if (reaction == null) return "No reaction chosen yet";
        return switch (reaction) {
            case NOTHING -> "Wait and keep observing";
            case FLASH_EXIT -> "Red flash and disappear";
            case RELOCATE -> "Move to another spot and watch you";
            case PLAYER_SCAN -> "Aggressive player scan";
            case APPROACH    -> "Walk toward you";
        };
    }

    /**
     * The three setup phases collapse into "Preparing", and PLAYER_WARNING and ESCALATING both
     * read as a warning, so this text cannot tell those phases apart.
     */
    static String phase(BuildingScanPhase phase) {
        return switch (phase) {
            case ACQUIRE_BUILDING, FIND_OBSERVATION_POSITION, SPAWNING -> "Preparing";
            case SCANNING -> "Studying the building";
            case PLAYER_NOTICED -> "Noticed you looking";
            case PLAYER_WARNING, ESCALATING -> "Warning you";
            case REACTING -> "Reacting to you";
            case HANDOFF -> "Starting a player scan";
            case EXITING -> "Leaving";
            case FINISHED -> "Finished";
        };
    }

    /**
     * This overload is chosen by the argument's static type. Several texts match the building-scan
     * overload, so both encounter kinds read the same way to the player.
     */
    static String phase(DistantObservationPhase phase) {
        return switch (phase) {
            case PREPARING, SPAWNING -> "Preparing";
            case OBSERVING -> "Watching from a distance";
            case PLAYER_NOTICED -> "Noticed you looking";
            case WARNING -> "Warning you";
            case REACTING -> "Reacting to you";
            case EXITING -> "Leaving";
            case FINISHED -> "Finished";
        };
    }

    /**
     * Null means no building scan has been attempted yet. Unlike the distant and window lookups,
     * this one therefore accepts null.
     */
    static String building(BuildingScanStartResult result) {
        if (result == null) return "No building scan attempt recorded yet.";
        return switch (result) {
            case SUCCESS -> "A building scan can start here.";
            case DECLINED -> "The Hollow chose not to study this building this time.";
            // The 56-block search range here and the 7-block headroom below are literal text.
            // Changing the real limits elsewhere does not update them.
            case NO_BUILDING -> "No suitable building within 56 blocks. Move closer to a house with walls, a roof, a door and windows.";
            case NO_OBSERVATION_POSITION -> "A building was found, but there is no safe place for The Hollow to stand and see its scan targets. It needs about 7 blocks of headroom.";
            case INVALID_PLAYER -> "The player must be alive, connected and outside Spectator mode.";
            case CONFLICTING_ENCOUNTER -> "An encounter is already running. Use /dli debug stop before another test.";
            case CHUNKS_UNAVAILABLE -> "The building's terrain is not loaded yet. Move closer and try again.";
            case OTHER_FAILURE -> "The building scan could not start. Check the server log for details.";
        };
    }

    /**
     * Maps the start outcome of a distant observation test to advice. The texts name the player's
     * next step, such as going above ground or using /dli debug stop.
     */
    static String distant(DistantObservationStartResult result) {
        return switch (result) {
            case SUCCESS -> "Distant observation started.";
            case DIMENSION_NOT_ELIGIBLE -> "This test needs the Overworld.";
            case PLAYER_UNDERGROUND -> "Try this test above ground.";
            case NO_OBSERVATION_POSITION -> "No safe distant observation spot was found. Try an open area with flat ground and at least 7 blocks of headroom.";
            case INVALID_PLAYER -> "The player must be alive, connected and outside Spectator mode.";
            case CONFLICTING_ENCOUNTER -> "An encounter is already running. Use /dli debug stop before another test.";
            case OTHER_FAILURE -> "The observation test could not start. Check the server log for details.";
        };
    }

    /**
     * SUCCESS here only means the building and player checks passed. The text says a safe outside
     * spot is still needed, because this result alone does not start an encounter.
     */
    static String window(WindowObservationStartResult result) {
        return switch (result) {
            case SUCCESS -> "Inside a remembered building. A safe spot outside a window is still needed.";
            case BUILDING_UNKNOWN ->
                "This building has not been studied yet.";
            case PLAYER_OUTSIDE_BUILDING -> "You are outside the remembered building.";
            case NO_CURRENT_BUILDING -> "No remembered building found around you.";
            case NO_WINDOW -> "No usable window was found.";
            case NO_SAFE_WINDOW_POSITION -> "No safe place outside a window was found.";
            case DIMENSION_NOT_ELIGIBLE -> "Window observation needs the Overworld.";
            case INVALID_PLAYER -> "The player must be alive and connected.";
            case CONFLICTING_ENCOUNTER -> "Another encounter is already running.";
            case OTHER_FAILURE -> "Window check failed. See the server log.";
        };
    }

    /**
     * HANDED_OFF is a separate outcome from COMPLETED: it reads as the encounter continuing as a
     * player scan, not as finishing.
     */
    static String result(HollowMindEncounterResult result) {
        return switch (result) {
            case NONE -> "No encounter recorded yet";
            case RUNNING -> "Running";
            case COMPLETED -> "Finished normally";
            case CANCELLED -> "Stopped early";
            case FAILED -> "Could not finish";
            case HANDED_OFF -> "Continued as a player scan";
        };
    }

    /**
     * Converts ticks at 20 per second, clamps negatives to zero and rounds up, so a partial second
     * counts as a whole one. Example: 21 ticks gives 1.05, ceil 2, "2 seconds"; -5 ticks gives "0
     * seconds". Locale.ROOT keeps the digits the same on any server locale.
     */
    static String seconds(long ticks) {
        return String.format(Locale.ROOT, "%.0f seconds", Math.ceil(Math.max(0L, ticks) / 20.0D));
    }

    /**
     * Expects a fraction where 1.0 means 100%; "%%" prints a literal percent sign. Formatter
     * rounds half up, so 0.125 becomes 12.5 and prints "13%". Values above 1 print above 100%.
     */
    static String percent(double chance) {
        return String.format(Locale.ROOT, "%.0f%%", chance * 100.0D);
    }
}

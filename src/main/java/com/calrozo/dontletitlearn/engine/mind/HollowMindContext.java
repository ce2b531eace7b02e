/*
 * Immutable snapshot of one player's timing, eligibility flags, and grace and cooldown deadlines,
 * with the deadlines held as tick values.
 */
package com.calrozo.dontletitlearn.engine.mind;

import java.util.UUID;

public record HollowMindContext(UUID playerId, long gameTime, long dayTime,
                                boolean enabled, boolean validPlayer, boolean spectator,
                                boolean sleeping, boolean changingDimension,
                                boolean activeEncounter, boolean worldSuitable,
                                boolean chunksAvailable, long graceUntil, long cooldownUntil) {}

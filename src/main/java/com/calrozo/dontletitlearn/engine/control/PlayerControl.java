package com.calrozo.dontletitlearn.engine.control;

/** Independently lockable aspects of the player avatar during a controlled sequence. */
public enum PlayerControl {
    /**
     * Only this control gets an anchor and a client lock packet.
     */
    PLAYER_MOVEMENT,
    CAMERA,
    INTERACTION
}

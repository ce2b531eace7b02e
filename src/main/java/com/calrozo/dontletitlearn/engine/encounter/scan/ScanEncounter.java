/*
 * Builds scan encounters. The three shared presets and the hook-taking constructor differ only in
 * mode, the lift-only flag and the callbacks. Each create call returns a fresh
 * ScanEncounterInstance that carries these three values, so presets can be reused for any number
 * of players.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.server.level.ServerPlayer;

public final class ScanEncounter implements Encounter {
    /**
     * Normal mode with no callbacks.
     */
    public static final ScanEncounter INSTANCE = new ScanEncounter(ScanMode.NORMAL, false, ScanEncounterHooks.NONE);
    public static final ScanEncounter AGGRESSIVE = new ScanEncounter(ScanMode.AGGRESSIVE, false, ScanEncounterHooks.NONE);
    /**
     * Normal mode with liftOnly set.
     */
    public static final ScanEncounter LIFT_DEBUG = new ScanEncounter(ScanMode.NORMAL, true, ScanEncounterHooks.NONE);

    private final ScanMode mode;
    private final boolean liftOnly;
    private final ScanEncounterHooks hooks;

    /**
     * The only public way to supply hooks; it always uses normal mode with liftOnly off.
     */
    public ScanEncounter(ScanEncounterHooks hooks) {
        this(ScanMode.NORMAL, false, hooks);
    }

    private ScanEncounter(ScanMode mode, boolean liftOnly, ScanEncounterHooks hooks) {
        this.mode = mode;
        this.liftOnly = liftOnly;
        this.hooks = hooks;
    }

    @Override
    public EncounterType type() {
        return EncounterType.SCAN;
    }

    @Override
    public EncounterInstance create(ServerPlayer player) {
        return new ScanEncounterInstance(player, mode, liftOnly, hooks);
    }
}

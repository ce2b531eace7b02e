/*
 * Keeps a player's encounter records in arrival order, trimmed to MemoryConfig.HISTORY_LIMIT by
 * dropping the oldest. recentAutonomous counts the latest streak of one type to feed repetition
 * penalties. Records still RUNNING can be closed as disconnected, and load keeps only the newest
 * entries that parse.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;

public final class EncounterHistory {
    private final List<EncounterRecord> records = new ArrayList<>();

    public List<EncounterRecord> records() {
        // Callers get an unmodifiable snapshot, so they cannot add or remove records behind the
        // size limit.
        return List.copyOf(this.records);
    }

    public void add(EncounterRecord record) {
        this.records.add(record);
        while (this.records.size() > MemoryConfig.HISTORY_LIMIT) {
            this.records.remove(0);
        }
    }

    public int recentAutonomousBuildings() {
        return this.recentAutonomous(EncounterType.BUILDING_SCAN);
    }

    // Counts the trailing run (up to 3) of autonomous encounters of the given type, skipping scans
    public int recentAutonomous(EncounterType type) {
        int count = 0;
        for (int i = this.records.size() - 1;
             i >= 0 && count < 3;
             i--) {
            EncounterRecord record = this.records.get(i);
            if (record.origin() != EncounterOrigin.AUTONOMOUS
                    || record.type() == EncounterType.SCAN) {
                continue;
            }

            // The first autonomous non-scan record of another type ends the streak. Debug records
            // and scans are passed over without ending it.
            if (record.type() != type) break;
            count++;
        }
        return count;
    }

    /**
     * Any record still RUNNING, for example after a shutdown in mid-encounter, is finished at now
     * as PLAYER_DISCONNECTED.
     */
    public void recoverInterrupted(long now) {
        this.records.stream()
                .filter(r -> r.result() == HollowMindEncounterResult.RUNNING)
                .forEach(r -> r.finish(now, EncounterStopReason.PLAYER_DISCONNECTED));
    }

    public ListTag save() {
        ListTag list = new ListTag();
        this.records.forEach(r -> list.add(r.save()));
        return list;
    }

    public static EncounterHistory load(ListTag list) {
        EncounterHistory history = new EncounterHistory();
        // The start index skips entries older than the limit, and an entry that throws while
        // loading is dropped.
        for (int i = Math.max(0, list.size() - MemoryConfig.HISTORY_LIMIT); i < list.size(); i++) {
            try {
                history.add(EncounterRecord.load(list.m_128728_(i)));
            } catch (RuntimeException ignored) {
            }
        }
        return history;
    }
}

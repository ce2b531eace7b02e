// Stand-in for Forge mod loading: the setup events' common part (work queued to run after the event).
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

public abstract class ParallelDispatchEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<Runnable> work = new ArrayList<>();

    /** Runs the work after every listener of this event has run. */
    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Called by the loader once the event has been posted. */
    public void runEnqueuedWork() {
        for (Runnable runnable : work) {
            runnable.run();
        }
        work.clear();
    }
}

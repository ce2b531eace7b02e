// Stand-in for Forge network: net.minecraftforge.network.NetworkEvent, holding only what the mod calls.
package net.minecraftforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** Handed to a packet's consumer on the client. */
    public static class Context {
        private static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();

        /** Runs the work on the client's next tick. */
        public void enqueueWork(Runnable runnable) {
            CLIENT_WORK.add(runnable);
        }

        public void setPacketHandled(boolean packetHandled) { // the stand-in has no other handler to tell
        }

        /** Runs the work queued so far; the host's client tick calls this. Returns how many ran. */
        public static int runQueuedClientWork() {
            int ran = 0;
            for (Runnable runnable = CLIENT_WORK.poll(); runnable != null; runnable = CLIENT_WORK.poll()) {
                runnable.run();
                ran++;
            }
            return ran;
        }
    }
}

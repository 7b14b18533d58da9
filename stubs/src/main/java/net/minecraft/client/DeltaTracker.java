// Stand-in for the host (Minecraft): not the real class; only what CryoCore calls.
package net.minecraft.client;

/** Frame timing: the part of a tick elapsed since the last tick (0..1). */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getGameTimeDeltaTicks();

    /** Settable timer the host advances per frame. */
    class Timer implements DeltaTracker {
        private float partialTick, deltaTicks = 1f;
        /**
         * runsNormally is ignored; Minecraft returns a frozen partial tick when it is false.
         */
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        public float getGameTimeDeltaTicks() { return deltaTicks; }
        public void set(float partialTick, float deltaTicks) { this.partialTick = partialTick; this.deltaTicks = deltaTicks; }
    }
}

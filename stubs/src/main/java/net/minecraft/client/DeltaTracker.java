// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

/** Frame timing: how far the frame is between two ticks, and how many ticks of real time the last frame took. */
public class DeltaTracker {
    private static final double TICK_NS = 50_000_000.0;
    private long lastTickNs = System.nanoTime();
    private long lastFrameNs = lastTickNs;
    private float partialTick;
    private float realtimeDeltaTicks;

    void onTick() {
        lastTickNs = System.nanoTime();
    }

    void onFrame() {
        long now = System.nanoTime();
        realtimeDeltaTicks = (float) ((now - lastFrameNs) / TICK_NS);
        partialTick = (float) Math.min(1.0, (now - lastTickNs) / TICK_NS);
        lastFrameNs = now;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        // Ignores runsNormally; the game keeps a separate value while paused.
        return partialTick;
    }

    public float getRealtimeDeltaTicks() {
        return realtimeDeltaTicks;
    }
}

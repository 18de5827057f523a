// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.platform;

/** The frame-rate limit from the options, lowered while no input arrives for a while. */
public class FramerateLimitTracker {
    public enum FramerateThrottleReason { NONE, WINDOW_ICONIFIED, LONG_AFK, OUT_OF_LEVEL_MENU }

    private static final long AFK_NANOS = 60_000_000_000L;
    private final int framerateLimit;
    private long lastInput = System.nanoTime();

    public FramerateLimitTracker(int framerateLimit) { this.framerateLimit = framerateLimit; }

    public void onInputReceived() { lastInput = System.nanoTime(); }

    public FramerateThrottleReason getThrottleReason() {
        // Only NONE or LONG_AFK here; the game's tracker also reports a minimised window and a
        // menu outside a level.
        return System.nanoTime() - lastInput > AFK_NANOS ? FramerateThrottleReason.LONG_AFK : FramerateThrottleReason.NONE;
    }

    public int getFramerateLimit() { return getThrottleReason() == FramerateThrottleReason.NONE ? framerateLimit : 10; }
}

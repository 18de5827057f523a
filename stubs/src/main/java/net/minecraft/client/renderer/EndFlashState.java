// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

/** The End's sky flash: its direction and an intensity that rises and falls over its duration. */
public class EndFlashState {
    private float xAngle, yAngle;
    private long start = -1, duration = 1;
    private long gameTime;

    /**
     * This stub only records the time and nothing sets start, so getIntensity always gives 0; the
     * game's End flashes now and then.
     */
    public void tick(long time) { gameTime = time; }

    public float getXAngle() { return xAngle; }
    public float getYAngle() { return yAngle; }

    public float getIntensity(float partialTick) {
        if (start < 0) return 0f;
        float t = (gameTime - start + partialTick) / duration;
        return t < 0 || t > 1 ? 0f : (float) Math.sin(Math.PI * t);
    }
}

package dev.galnefen.client.uniform;

/**
 * Far-origin rebasing. Single-precision rendering loses precision far from world 0/0, so world x/z
 * coordinates are handed to the shaders relative to an origin that follows the player. The origin is
 * snapped to a {@link #PERIOD}-block grid and only re-snapped once the camera drifts at least
 * {@link #HOLD} blocks away from it, so it stays stable during normal movement while a teleport moves
 * it in one step.
 *
 * <p>{@code -Dgalnefen.farOrigin.test=X,Z} pins the origin to X,Z (rounded to the nearest
 * multiple of {@link #PERIOD}).
 */
public final class FarOrigin {
    /**
     * Static holder only; all state is class-wide and shared by every caller.
     */
    private FarOrigin() {}

    /** {@code -Dgalnefen.farOrigin=false} disables rebasing entirely (origin pinned 0/0). */
    public static final boolean ENABLED =
            !"false".equals(System.getProperty("galnefen.farOrigin"));

    /** Snap granularity in blocks (a power of two). */
    public static final double PERIOD = 4096.0;
    /** Re-snap once the camera is this far from the origin (three quarters of a period). */
    private static final double HOLD = PERIOD * 0.75;

    /**
     * Volatile because update() and the readers may run on different threads; x and z are written
     * separately, so a reader can see a new x with the old z.
     */
    private static volatile double x;
    private static volatile double z;

    // -Dgalnefen.farOrigin.test=X,Z pins the origin (rounded to a multiple of PERIOD).
    private static final double[] TEST = parseTest(System.getProperty("galnefen.farOrigin.test"));

    private static double[] parseTest(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            String[] p = s.split(",");
            // A missing Z entry or a non-number throws and is caught below, leaving no pin.
            // Example: "5000,-2100" pins to 4096,-4096.
            return new double[] {PERIOD * Math.rint(Double.parseDouble(p[0].trim()) / PERIOD),
                                 PERIOD * Math.rint(Double.parseDouble(p[1].trim()) / PERIOD)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Advance the origin from the camera position. Snaps to the nearest multiple of {@link #PERIOD}
     * once the camera is at least {@link #HOLD} blocks away; otherwise holds. Non-finite camera
     * coordinates leave the origin unchanged.
     */
    public static void update(double camX, double camZ) {
        // A test pin wins over ENABLED, so it takes effect even when rebasing is turned off.
        if (TEST != null) {
            x = TEST[0];
            z = TEST[1];
            return;
        }
        if (!ENABLED) {
            x = 0.0;
            z = 0.0;
            return;
        }
        x = follow(x, camX);
        z = follow(z, camZ);
    }

    /**
     * Example: origin 0, camera 3100 is at least HOLD (3072), so it snaps to 4096 * rint(0.757) =
     * 4096. Because HOLD exceeds half a period, the camera lands within 2048 of the new origin and
     * cannot trigger another snap at once.
     */
    private static double follow(double org, double cam) {
        if (!Double.isFinite(cam)) return org; // bad camera coord: hold rather than emit NaN
        double rel = cam - org;
        // Written as !(x < HOLD) so a NaN distance also snaps instead of holding.
        if (!(Math.abs(rel) < HOLD)) { // drifted: snap to the nearest period
            // rint rounds ties to even, so a camera at exactly 2048 snaps to 0, not 4096.
            return PERIOD * Math.rint(cam / PERIOD);
        }
        return org;
    }

    public static double x() {
        return x;
    }

    public static double z() {
        return z;
    }

    /** World x relative to the far origin, in f32. */
    public static float relX(double worldX) {
        // The subtraction is done in double before narrowing, so only the small relative value
        // pays the f32 rounding.
        return (float) (worldX - x);
    }

    /** World z relative to the far origin, in f32. */
    public static float relZ(double worldZ) {
        return (float) (worldZ - z);
    }
}

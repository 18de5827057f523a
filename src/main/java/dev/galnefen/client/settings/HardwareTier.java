package dev.galnefen.client.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derives the settings-menu default tier from the chip name. On Apple silicon the generation
 * and the Pro/Max/Ultra suffix decide the tier. Anything unrecognised (discrete GPUs, Intel
 * Macs) gets {@code high}.
 */
public final class HardwareTier {
    /**
     * There is no LOW constant; index 0 in NAMES is "low" but pick() never returns it.
     */
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
    public static final int ULTRA = 3;

    /** Display names, indexed by the tier constants. */
    public static final String[] NAMES = {"low", "medium", "high", "ultra"};

    /**
     * \b after the digits, so "M10" is read as generation 10 and not as M1; "(Virtual)" still
     * matches the plain form.
     */
    private static final Pattern APPLE_M = Pattern.compile("Apple M(\\d+)(?:\\s+(Pro|Max|Ultra))?\\b");

    private static String chip;

    private HardwareTier() {
    }

    /** The default tier index for the given chip name: Max/Ultra → ultra, a plain M1/M2 →
     *  medium, everything else (including an unrecognised chip) → high. */
    public static int pick(String chipName) {
        Matcher matcher = APPLE_M.matcher(chipName == null ? "" : chipName);
        if (!matcher.find()) return HIGH;
        int generation = Integer.parseInt(matcher.group(1));
        String suffix = matcher.group(2);
        if ("Max".equals(suffix) || "Ultra".equals(suffix)) return ULTRA;
        // Only a suffix-less M1 or M2 drops to medium; Pro stays high and M3 or later stays high.
        if (suffix == null && generation <= 2) return MEDIUM;
        return HIGH;
    }

    /** True for M3-and-up chips. */
    public static boolean hardwareRt(String chipName) {
        Matcher matcher = APPLE_M.matcher(chipName == null ? "" : chipName);
        // A non-Apple name fails find(), so it reports false.
        return matcher.find() && Integer.parseInt(matcher.group(1)) >= 3;
    }

    /** The chip name this machine reports (empty off macOS), cached after the first query. */
    public static synchronized String chip() {
        // Synchronized, so concurrent callers start at most one sysctl process; an empty result is
        // cached too.
        if (chip == null) chip = readChip();
        return chip;
    }

    private static String readChip() {
        if (!System.getProperty("os.name", "").startsWith("Mac")) return "";
        try {
            Process process = new ProcessBuilder("/usr/sbin/sysctl", "-n", "machdep.cpu.brand_string")
                    .redirectErrorStream(true).start();
            // Gives up after two seconds and kills the process so the caller is never blocked
            // longer.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            String brand = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // The output is only trusted on a zero exit status.
            return process.exitValue() == 0 ? brand : "";
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** Prints the classification table and this machine's verdict; exits 1 on a mismatch. */
    public static void main(String[] args) {
        String[][] cases = {
                {"Apple M1", "medium"},
                {"Apple M2", "medium"},
                {"Apple M2 (Virtual)", "medium"},
                {"Apple M1 Pro", "high"},
                {"Apple M2 Pro", "high"},
                {"Apple M3", "high"},
                {"Apple M4", "high"},
                {"Apple M1 Max", "ultra"},
                {"Apple M2 Max", "ultra"},
                {"Apple M3 Max", "ultra"},
                {"Apple M4 Max", "ultra"},
                {"Apple M1 Ultra", "ultra"},
                {"Apple M2 Ultra", "ultra"},
                {"Apple M3 Ultra", "ultra"},
                // Later Pro chips, later generations (including two-digit ones) and
                // unrecognised names stay on high.
                {"Apple M3 Pro", "high"},
                {"Apple M4 Pro", "high"},
                {"Apple M5", "high"},
                {"Apple M10", "high"},
                {"Intel(R) Core(TM) i9-9980HK CPU @ 2.40GHz", "high"},
                {"", "high"},
                {null, "high"},
        };
        int fail = 0;
        for (String[] test : cases) {
            String got = NAMES[pick(test[0])];
            boolean ok = got.equals(test[1]);
            if (!ok) fail++;
            System.out.printf("%-4s %-44s -> %-6s (want %s)%n", ok ? "ok" : "FAIL", "'" + test[0] + "'", got, test[1]);
        }
        String mine = chip();
        System.out.printf("this Mac: '%s' -> %s, hardware ray tracing %s%n",
                mine, NAMES[pick(mine)], hardwareRt(mine));
        System.out.println(fail == 0 ? "TABLE PASS" : "TABLE FAIL (" + fail + ")");
        if (fail != 0) System.exit(1);
    }
}

package dev.galnefen.client.settings;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.NacreRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * HUD overlay showing FPS / frame time, camera coordinates and per-pass GPU
 * time. It stays hidden while vanilla's debug overlay is open.
 *
 * <p>The FPS headline averages only recent frames, so it follows the current
 * rate instead of a long-term mean. Per-pass numbers are smoothed per pass;
 * passes missing from the newest results decay and are dropped after
 * {@link #HOLD_NS}.
 */
public final class GalneFenOverlay {

    private GalneFenOverlay() {
    }

    private static final int BG = 0x90000000;
    private static final int FG = 0xFFE0E0E0;
    private static final int DIM = 0xFFA0A0A0;
    private static final int WARN = 0xFFFFC040;

    /**
     * Frame-history source. By default frame times are pushed through
     * {@link #onFrame} into a ring of {@link #RING}=5120 frames; with
     * {@code galnefen.overlay.frameLog=false} the overlay instead
     * measures the interval between its own draws in a 2048-frame ring.
     * The ring is a fixed array, so recording allocates nothing.
     */
    private static final boolean FRAME_LOG =
            !"false".equals(System.getProperty("galnefen.overlay.frameLog"));

    private static final int RING = FRAME_LOG ? 5120 : 2048;

    private static final double[] frameMs = new double[RING];
    /** Monotonic System.nanoTime() instant each frame landed in the ring. */
    private static final long[] frameAt = new long[RING];
    private static int ringN;
    private static int ringI;
    private static long lastNs;
    /** The last level seen; a change of level resets the frame ring. */
    private static WeakReference<Object> lastLevel = new WeakReference<>(null);

    /** In fallback mode, draw intervals of this many seconds or more are not recorded. */
    private static final double GAP_S = 1.0;

    /** The headline FPS/ms average covers only frames younger than this (but at least four frames). */
    private static final double HEADLINE_S = 1.0;

    /** The extended line's min / 1%-low cover frames up to this many seconds old. */
    private static final double EXTENDED_S = 10.0;

    /** Reused sort scratch for the extended line's min / 1%-low. */
    private static final double[] sortScratch = new double[RING];

    /** Extended-line cache in {@link #FRAME_LOG} mode, recomputed at most every 250 ms. */
    private static String extendedCache;
    private static long extendedAt;

    /**
     * Compact-overlay mode (default on): a shorter title line, coordinates
     * split over three lines and the HUD kept below the boss bars. The
     * verbose forms stay available under
     * {@code galnefen.overlay.compact=false}.
     */
    private static final boolean COMPACT =
            !"false".equals(System.getProperty("galnefen.overlay.compact"));

    /**
     * Append the estimated render-target memory to the per-pass table.
     * On by default; {@code galnefen.overlay.targetMemory=false} opts out.
     */
    private static final boolean TARGET_MEMORY =
            !"false".equals(System.getProperty("galnefen.overlay.targetMemory"));

    /** Records one frame time in nanoseconds (only used in {@link #FRAME_LOG} mode). */
    public static void onFrame(long frameNanos) {
        // Non-positive frame times are ignored, so the ring never holds a zero that would make
        // 1000 / ms infinite.
        if (!FRAME_LOG || frameNanos <= 0L) {
            return;
        }
        // Nanoseconds become milliseconds, so 16,666,667 ns is about 16.67 ms.
        frameMs[ringI] = frameNanos * 1.0e-6;
        frameAt[ringI] = System.nanoTime();
        ringI = (ringI + 1) % RING;
        // ringN saturates at RING. After that each new frame overwrites the oldest slot.
        ringN = Math.min(ringN + 1, RING);
    }

    /** Smoothed GPU milliseconds per pass, in first-seen order. */
    private static final Map<String, Double> passMean = new LinkedHashMap<>();
    /** Last instant each pass was reported by the GPU timer. */
    private static final Map<String, Long> passSeen = new HashMap<>();
    /** Grace period before a pass the timer has stopped reporting is dropped. */
    private static final long HOLD_NS = 1_000_000_000L;

    /** Show the LOD pregeneration status line in the bottom-right corner of the HUD. */
    private static final boolean PREGEN_HUD =
            !"false".equals(System.getProperty("galnefen.lod.pregenHud"));

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("galnefen", "overlay"),
                GalneFenOverlay::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        long now = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        // The level is compared by identity, so a new level object or a change to or from null
        // resets the ring. The weak reference lets an old level be collected.
        if (mc.level != lastLevel.get()) {
            // New level: restart the rolling frame-time ring.
            lastLevel = new WeakReference<>(mc.level);
            ringN = 0;
            ringI = 0;
            // Clearing lastNs makes the first draw after a level change record no interval.
            lastNs = 0L;
        }
        if (!FRAME_LOG && lastNs != 0L) {
            // Fallback mode: time between overlay draws, skipping gaps of a second or more.
            double gap = (now - lastNs) * 1.0e-9;
            // Gaps of a second or more, such as pauses or loading, are left out so they do not
            // sink the fps numbers.
            if (gap < GAP_S) {
                frameMs[ringI] = (now - lastNs) * 1.0e-6;
                frameAt[ringI] = now;
                ringI = (ringI + 1) % RING;
                ringN = Math.min(ringN + 1, RING);
            }
        }
        // lastNs advances on every draw, so an excluded gap never leaks into the next interval.
        lastNs = now;

        var config = GalneFenConfig.get();
        if (PREGEN_HUD && !mc.debugEntries.isOverlayVisible()
                && !(mc.gui.screen() instanceof GalneFenPregenScreen)) {
            // The pregen screen shows this status itself.
            String status = dev.galnefen.client.lod.LodPregen.get().overlayLine();
            if (status != null) {
                // One line in the bottom-right lane.
                block(g, mc.font, List.of(status), true, g.guiHeight() - 60 - (mc.font.lineHeight + 2),
                        mc.font.lineHeight + 1, FG);
            }
        }
        if (!config.showFps && !config.showPasses && !config.showCoords) {
            return;
        }
        if (mc.debugEntries.isOverlayVisible()) {
            // The vanilla debug overlay is open.
            return;
        }

        int y = 2;
        int dy = mc.font.lineHeight + 1;
        // overlayCorner 1 selects the right edge; any other value draws on the left.
        boolean right = config.overlayCorner == 1;
        // Start below the enabled debug entries.
        int leftHeld = mc.debugEntries.getCurrentlyEnabled().size();
        if (leftHeld > 0) {
            // With 3 debug entries and dy = 10 the block starts at y = 34.
            y = 2 + leftHeld * dy + 2;
        }
        // Top-right: keep clear of the status effect icons.
        if (right && mc.player != null && !mc.player.getActiveEffects().isEmpty()) {
            // 53 px clears the status effect icons in the top-right.
            y = Math.max(y, 53);
        }
        // Keep below the boss bars (12 px top, 19 px stride, capped at a third of the screen).
        if (COMPACT) {
            int bossEvents = ((dev.galnefen.client.mixin.BossHealthOverlayAccessor) (Object) mc
                    .gui.hud.getBossOverlay()).galnefen$events().size();
            if (bossEvents > 0) {
                // This is the bottom of the last boss bar plus 5 px, capped at a third of the
                // screen height, with 3 px of spacing. For example, 2 bars give 12+19+5 = 36, then
                // 39.
                y = Math.max(y, Math.min(12 + 19 * (bossEvents - 1) + 5, g.guiHeight() / 3 + 5) + 3);
            }
        }

        if (config.showFps) {
            List<String> lines = new ArrayList<>();
            lines.add(fpsLine(config, now));
            if (config.showCoords) {
                lines.addAll(coordLines(mc));
            }
            // Amber title line while the shaders are inactive.
            int color = GalneFenClient.isActive() ? FG : WARN;
            y = block(g, mc.font, lines, right, y, dy, color);
        } else if (config.showCoords) {
            y = block(g, mc.font, coordLines(mc), right, y, dy, FG);
        }
        // Skip the pass table while an in-game UI screen is open.
        boolean menu = mc.gui.screen() != null && mc.gui.screen().isInGameUi();
        if (config.showPasses && !menu) {
            NacreRenderer nacre = GalneFenClient.renderer();
            if (nacre == null) {
                block(g, mc.font, List.of("passes: renderer inactive"), right, y, dy, DIM);
            } else if (!nacre.timer().enabled()) {
                block(g, mc.font, List.of("passes: GPU timer off (-Dgalnefen.gpuTimer=false)"), right, y, dy, DIM);
            } else {
                // Exponential average per pass; unseen passes decay and expire after HOLD_NS.
                Map<String, Double> results = nacre.timer().lastResults();
                for (var e : results.entrySet()) {
                    // This is an exponential average weighting the newest sample by 0.1. For
                    // example, an old value of 2.0 ms and a fresh 3.0 ms give 2.1 ms. A pass seen
                    // for the first time takes its raw value.
                    passMean.merge(e.getKey(), e.getValue(), (old, fresh) -> old * 0.9 + fresh * 0.1);
                    passSeen.put(e.getKey(), now);
                }
                // Expiry runs before decay, and passes silent for more than HOLD_NS are removed
                // from passMean. Their passSeen entries are kept.
                passMean.entrySet().removeIf(e -> now - passSeen.getOrDefault(e.getKey(), 0L) > HOLD_NS);
                for (var e : passMean.entrySet()) {
                    if (!results.containsKey(e.getKey())) {
                        // Each draw without a report shrinks the value by 10%, so after 10 draws
                        // it is about 35% of what it was.
                        e.setValue(e.getValue() * 0.9);
                    }
                }
                if (passMean.isEmpty()) {
                    block(g, mc.font, List.of("passes: no per-pass stamps (-Dgalnefen.gpuTimer.stamps=false?)"),
                            right, y, dy, DIM);
                    // This returns from render, which is only possible because the pass table is
                    // the last thing drawn.
                    return;
                }
                List<Map.Entry<String, Double>> rows = new ArrayList<>(passMean.entrySet());
                // Rows are sorted by descending time, so the "+N more" tail collects the cheapest
                // passes.
                rows.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
                double total = 0;
                int colW = 0;
                for (var row : rows) {
                    total += row.getValue();
                    colW = Math.max(colW, mc.font.width(row.getKey()));
                }
                // Rows per column: down to the chat box (left corner) or the pregen lane (right corner).
                int maxRows = Math.max(2, ((right ? g.guiHeight() - 60 : chatTop(mc, g)) - 2 - y - 2) / dy);
                // A column fits the widest pass name, a 4 px gap, the widest sample value and 6 px
                // of padding.
                int w = colW + 4 + mc.font.width("00.00 ms") + 6;
                int maxCols = Math.max(1, (g.guiWidth() - 2) / (w + 2));
                boolean targets = TARGET_MEMORY && nacre.gbuffer() != null;
                // One extra row is for "total", and a second is for "targets" when the G-buffer
                // estimate is shown.
                int needed = rows.size() + (targets ? 2 : 1);
                // This is a ceiling division capped at maxCols. When the cap applies, needed can
                // exceed capacity.
                int cols = Math.min(maxCols, (needed + maxRows - 1) / maxRows);
                int capacity = cols * maxRows;
                // When the grid is full, the tail collapses into a "+N more" row.
                int shown = needed > capacity ? capacity - (targets ? 3 : 2) : rows.size();
                int tailCount = rows.size() - shown;
                int lineCount = shown + (tailCount > 0 ? 1 : 0) + 1 + (targets ? 1 : 0);
                // This is a ceiling division. For example, 27 lines over 3 columns gives 9 per
                // column.
                int linesPerCol = (lineCount + cols - 1) / cols;
                List<String[]> cells = new ArrayList<>();
                List<int[]> colors = new ArrayList<>();
                double tailSum = 0;
                for (int i = 0; i < rows.size(); i++) {
                    Map.Entry<String, Double> row = rows.get(i);
                    double ms = row.getValue();
                    if (i >= shown) {
                        tailSum += ms;
                    } else {
                        cells.add(new String[] {row.getKey(), String.format(Locale.ROOT, "%5.2f ms", ms)});
                        colors.add(new int[] {DIM, ms >= 2.0 ? WARN : FG});
                    }
                }
                if (tailCount > 0) {
                    cells.add(new String[] {"+" + tailCount + " more", String.format(Locale.ROOT, "%5.2f ms", tailSum)});
                    colors.add(new int[] {DIM, DIM});
                }
                cells.add(new String[] {"total", String.format(Locale.ROOT, "%5.2f ms", total)});
                colors.add(new int[] {FG, FG});
                if (targets) {
                    cells.add(new String[] {"targets", String.format(Locale.ROOT, "%5.0f MiB",
                            nacre.gbuffer().estimatedBytes() / (1024.0 * 1024.0))});
                    colors.add(new int[] {DIM, DIM});
                }
                // Fill each column top-down before starting the next.
                int xLeft = right ? g.guiWidth() - 2 - cols * (w + 2) + 2 : 2;
                for (int c = 0; c < cols; c++) {
                    int start = c * linesPerCol;
                    int end = Math.min(lineCount, start + linesPerCol);
                    // Later columns can be empty when the lines fill fewer columns. Returning is
                    // fine because nothing is drawn after the table.
                    if (start >= end) {
                        return;
                    }
                    int x = xLeft + c * (w + 2);
                    g.fill(x, y, x + w, y + (end - start) * dy + 2, BG);
                    int ty = y + 1;
                    for (int r = start; r < end; r++) {
                        g.text(mc.font, cells.get(r)[0], x + 2, ty, colors.get(r)[0], false);
                        String value = cells.get(r)[1];
                        g.text(mc.font, value, x + w - 2 - mc.font.width(value), ty, colors.get(r)[1], false);
                        ty += dy;
                    }
                }
            }
        }
    }

    /** Top edge of the unfocused chat box, or the screen bottom when chat is hidden. */
    private static int chatTop(Minecraft mc, GuiGraphicsExtractor g) {
        if (mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN) {
            return g.guiHeight();
        }
        double chatHeight = ChatComponent.getHeight(mc.options.chatHeightUnfocused().get())
                * mc.options.chatScale().get();
        // The unfocused chat height is scaled by the chat scale, rounded up, and placed 40 px
        // above the screen bottom.
        return g.guiHeight() - 40 - (int) Math.ceil(chatHeight);
    }

    private static String fpsLine(GalneFenConfig config, long now) {
        // An empty ring, as right after a level change, shows a placeholder instead of dividing by
        // zero.
        if (ringN == 0) {
            return "-- fps";
        }
        double headlineSum = 0;
        int headlineN = 0;
        for (int i = 0; i < ringN; i++) {
            // ringI - 1 is the newest slot. floorMod wraps negative indices to the array end, so
            // -1 becomes RING - 1.
            int slot = Math.floorMod(ringI - 1 - i, RING);
            // This walks newest-first and always takes the four most recent frames, even when they
            // are older than HEADLINE_S. That keeps a stall from leaving the average empty. At 60
            // fps a one-second window holds about 60 frames.
            if (headlineN >= 4 && (now - frameAt[slot]) * 1.0e-9 > HEADLINE_S) {
                break;
            }
            headlineSum += frameMs[slot];
            headlineN++;
        }
        double avgMs = headlineSum / Math.max(headlineN, 1);
        String prefix;
        if (COMPACT) {
            String off = GalneFenClient.offReason();
            // A null offReason gives an empty prefix. A longer reason is cut to 45 characters plus
            // "...", 48 in all.
            prefix = off == null ? "" : "vanilla: "
                + (off.length() > 48 ? off.substring(0, 45) + "..." : off);
        } else {
            prefix = GalneFenClient.isActive() ? "Rockstar Shaders" : "vanilla";
        }
        // Append the MetalFX upscale state, or the world render scale when below 100%.
        float rs = dev.galnefen.client.gpu.RenderScale.lastWorldScale();
        if (dev.galnefen.client.rt.RtUpscale.enabled()) {
            prefix += String.format(Locale.ROOT, "  MetalFX %d%%",
                Math.round(dev.galnefen.client.rt.RtUpscale.renderScale() * 100f));
        } else if (rs < 0.999f) {
            prefix += COMPACT
                ? String.format(Locale.ROOT, "  %d%%", Math.round(rs * 100f))
                : String.format(Locale.ROOT, "  %d%% scale", Math.round(rs * 100f));
        }
        String lead = prefix.strip();
        if (!config.fpsExtended) {
            // 1000 / avgMs turns milliseconds into fps, so 16.7 ms gives 60 fps. The final strip
            // drops trailing spaces when lead is empty.
            return String.format(Locale.ROOT, "%d fps  %.1f ms  %s", Math.round(1000.0 / avgMs), avgMs, lead).strip();
        }
        if (FRAME_LOG) {
            // Recompute min / 1%-low over the last EXTENDED_S seconds at most every 250 ms, sorting into reused scratch.
            if (extendedCache == null || now - extendedAt >= 250_000_000L) {
                int eN = 0;
                for (int i = 0; i < ringN; i++) {
                    int slot = Math.floorMod(ringI - 1 - i, RING);
                    if ((now - frameAt[slot]) * 1.0e-9 > EXTENDED_S) {
                        break;
                    }
                    // sortScratch has RING entries and eN counts at most ringN <= RING slots, so
                    // this cannot overrun.
                    sortScratch[eN++] = frameMs[slot];
                }
                java.util.Arrays.sort(sortScratch, 0, eN);
                // Frame times are sorted ascending, so the last element is the slowest frame, and
                // that gives the minimum fps. For example, a worst frame of 25 ms shows as "min
                // 40".
                double min = eN == 0 ? avgMs : sortScratch[eN - 1];
                // The 1% low averages the slowest eN/100 frames, and always at least one. For
                // example, 600 frames in the window average the 6 slowest.
                int tail = Math.max(1, eN / 100);
                double low = 0;
                for (int i = 0; i < Math.min(tail, eN); i++) {
                    low += sortScratch[eN - 1 - i];
                }
                // With an empty window, min and the 1% low fall back to the headline average, so
                // the divisions below never see zero frames.
                double avg = eN == 0 ? avgMs : low / Math.min(tail, eN);
                extendedAt = now;
                extendedCache = String.format(Locale.ROOT, "%d fps (min %d, 1%% low %d)  %.1f ms  %s",
                    Math.round(1000.0 / avgMs), Math.round(1000.0 / min),
                    Math.round(1000.0 / avg), avgMs, lead).strip();
            }
            return extendedCache;
        }
        // Fallback: the same summary from a freshly sorted list, slowest frames first.
        var sorted = new ArrayList<Double>();
        for (int i = 0; i < ringN; i++) {
            int slot = Math.floorMod(ringI - 1 - i, RING);
            if ((now - frameAt[slot]) * 1.0e-9 > EXTENDED_S) {
                break;
            }
            sorted.add(frameMs[slot]);
        }
        // The slowest frames come first here, so index 0 and the first tail entries mirror the
        // sorted-scratch path above.
        sorted.sort(Collections.reverseOrder());
        double min = sorted.isEmpty() ? avgMs : sorted.get(0);
        int tail = Math.max(1, sorted.size() / 100);
        double low = 0;
        for (int i = 0; i < Math.min(tail, sorted.size()); i++) {
            low += sorted.get(i);
        }
        double avg = sorted.isEmpty() ? avgMs : low / Math.min(tail, sorted.size());
        String extended = String.format(Locale.ROOT, "%d fps (min %d, 1%% low %d)  %.1f ms  %s",
            Math.round(1000.0 / avgMs), Math.round(1000.0 / min),
            Math.round(1000.0 / avg), avgMs, lead);
        return extended;
    }

    /** Camera coordinates: compact mode uses three lines (position, block/chunk, facing/biome), verbose mode two. */
    private static List<String> coordLines(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        var player = mc.getCameraEntity();
        if (player == null || mc.level == null) {
            return lines;
        }
        if (mc.showOnlyReducedInfo()) {
            // Respect the reduced debug info setting.
            lines.add("coordinates hidden (reduced debug info)");
            return lines;
        }
        var pos = player.blockPosition();
        String dir = switch (player.getDirection()) {
            case NORTH -> "north (-Z)";
            case SOUTH -> "south (+Z)";
            case WEST -> "west (-X)";
            case EAST -> "east (+X)";
            default -> player.getDirection().getName();
        };
        // Vanilla biomes show their plain path, others the full identifier.
        var biomeKey = mc.level.getBiome(pos).unwrapKey();
        // Identifiers in the "minecraft" namespace show only their path. An unbound biome key
        // shows "?".
        String biome = biomeKey.map(k -> "minecraft".equals(k.identifier().getNamespace())
            ? k.identifier().getPath() : k.identifier().toString()).orElse("?");
        if (COMPACT) {
            lines.add(String.format(Locale.ROOT, "XYZ %.1f / %.1f / %.1f",
                player.getX(), player.getY(), player.getZ()));
            lines.add(String.format(Locale.ROOT, "block %d %d %d  chunk %d %d",
                pos.getX(), pos.getY(), pos.getZ(), pos.getX() >> 4, pos.getZ() >> 4));
            lines.add("facing " + dir + "  biome " + biome);
            return lines;
        }
        lines.add(String.format(Locale.ROOT, "XYZ %.1f / %.1f / %.1f  facing %s",
            player.getX(), player.getY(), player.getZ(), dir));
        lines.add(String.format(Locale.ROOT, "block %d %d %d  chunk %d %d  biome %s",
            pos.getX(), pos.getY(), pos.getZ(), pos.getX() >> 4, pos.getZ() >> 4, biome));
        return lines;
    }

    /** Draws lines on a dark background at the left or right edge, growing down from y; returns the y below the block. */
    private static int block(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                             List<String> textLines, boolean alignRight, int y, int dy, int firstLineColor) {
        int w = 0;
        for (String text : textLines) {
            w = Math.max(w, font.width(text));
        }
        w += 4;
        int x = alignRight ? g.guiWidth() - 2 - w : 2;
        // The background is one pixel taller than the lines so the last line has a bottom margin.
        g.fill(x, y, x + w, y + textLines.size() * dy + 1, BG);
        int ty = y + 1;
        for (int i = 0; i < textLines.size(); i++) {
            // Only the first line carries the given color; the rest stay neutral.
            g.text(font, textLines.get(i), x + 2, ty, i == 0 ? firstLineColor : FG, false);
            ty += dy;
        }
        // The returned y leaves a 2 px gap below the background before the next block.
        return y + textLines.size() * dy + 3;
    }
}

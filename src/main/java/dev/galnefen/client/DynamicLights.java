package dev.galnefen.client;

import dev.galnefen.client.debug.Autopilot;
import dev.galnefen.client.gpu.BlockLightGrid;
import dev.galnefen.client.mixin.ClientLevelFlashAccessor;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.uniform.FrameUniforms;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collects the nearby light-emitting entities and fills the {@code dynLight} uniforms with the
 * eight best-ranked lights.
 *
 * <p>It asks only for the entities <em>near the camera</em>, not every loaded entity.
 */
public final class DynamicLights {
    private DynamicLights() {}

    /** Half-size of the box searched around the camera. */
    private static final double REACH = 48.0;

    /** Light colours: plain white by default, and a per-item tint. */
    private static final float[] WARM = {1f, 1f, 1f};

    /**
     * Tints are per-channel multipliers, so channels above 1 are allowed.
     */
    private static final float[] SOUL = {0.45f, 1.3709677f, 3.3333333f}; // cyan
    private static final float[] RED = {1.0f, 0.4032258f, 0.39999998f};
    private static final float[] LAVA = {1.0f, 0.7258064f, 0.50f};
    private static final float[] COOL = {0.85f, 1.532258f, 3.3333333f}; // spectral / sea light
    private static final float[] GOLD = {1.0f, 1.3709677f, 1.8333333f};
    /** Burning and blaze glow. */
    private static final float[] FIRE = {1.0f, 0.88709676f, 0.6666666f};

    /** One candidate light; {@code d2} is its squared distance to the camera, or the rank key when
     * {@link #RANK} is on. */
    private record Light(double x, double y, double z, float level, float[] col, double d2) {}

    /** A lightning strike lights the surroundings while the sky flashes.
     * Off: galnefen.dynamicLights.bolt=false */
    private static final boolean BOLT_LIGHT = !"false".equals(System.getProperty("galnefen.dynamicLights.bolt"));

    /** Rank by distance minus eased brightness minus the held bonus, not by raw distance.
     * Off ranks by squared distance with no easing.
     * Off: galnefen.dynamicLights.rank=false */
    private static final boolean RANK = !"false".equals(System.getProperty("galnefen.dynamicLights.rank"));

    /** The rank bonus a light gets when it held one of the eight slots last frame, so the chosen
     * set does not flip between near-equal candidates. */
    private static final double HOLD_BONUS = 2.0;

    /** Easing time constant in seconds: each frame an eased strength moves toward its target by
     * min(1, dt / EASE_SECONDS), both when fading in and when fading out. */
    private static final float EASE_SECONDS = 0.15f;

    // eased strength/pos/col per entity id, advanced once per frame.
    private static final Int2ObjectOpenHashMap<double[]> EASED = new Int2ObjectOpenHashMap<>();

    // ids of the entities whose lights took one of the eight slots last frame.
    private static final HashSet<Integer> HELD = new HashSet<>();

    // candidate index to entity id, alive only while ranking.
    private static final HashMap<Integer, Integer> lastIds = new HashMap<>();

    /**
     * Zero means collect has not run yet, so the first frame eases with a fixed 0.05 s step.
     */
    private static long lastCollectNanos;
    /**
     * Stamped into each eased entry's [7] so the fade pass can tell which entries the scan already
     * advanced this frame.
     */
    private static long collectFrame;

    /**
     * When LambDynamicLights is installed it owns dynamic lighting and Rockstar Shaders' own lights stand
     * down, so held lights are not counted twice. {@code -Dgalnefen.dynamicLights.withLdl=true}
     * keeps both.
     */
    public static final boolean LDL_OWNS = !Boolean.getBoolean("galnefen.dynamicLights.withLdl")
            && FabricLoader.getInstance().isModLoaded("lambdynlights");

    /**
     * Lets the stand-down message log once per run, not once per frame.
     */
    private static boolean ldlLogged;

    /** Fill {@code frame}'s light uniforms for this frame.
     * @param active whether dynamic lights are on for this frame. */
    public static void collect(
            FrameUniforms.Frame frame,
            Minecraft minecraft,
            Vec3 camera,
            float partialTick,
            boolean active) {
        // Turning active off here sends the frame through the zeroing and clearing below, so no
        // stale lights or fades remain.
        if (LDL_OWNS && active) {
            if (!ldlLogged) {
                ldlLogged = true;
                GalneFenClient.LOG.info(
                        "LambDynamicLights is installed: Rockstar Shaders' own dynamic lights stand down");
            }
            active = false;
        }
        // Every slot is zeroed first, so slots past the number of lights used stay at level 0.
        Arrays.fill(frame.dynLightPos, 0f); // level 0 = switched off
        Arrays.fill(frame.dynLightCol, 0f);
        ClientLevel level = minecraft.level;
        // Eased and held state is dropped so that, on re-enable, lights fade in from zero and
        // ranking does not favour stale ids.
        if (!active || level == null) {
            EASED.clear();
            HELD.clear();
            return;
        }
        // frame timestep for the easing, clamped to 0.25 s.
        long now = System.nanoTime();
        // At 60 fps dt is about 0.0167 s, which gives an easing factor of 0.0167 / 0.15 ≈ 0.11. A
        // 2 s stall clamps to 0.25 s, and the factor becomes min(1, 1.67) = 1, so eased values
        // snap to their target.
        final float dt = lastCollectNanos == 0L ? 0.05f : Math.min((now - lastCollectNanos) * 1.0e-9f, 0.25f);
        lastCollectNanos = now;
        collectFrame++;

        List<Light> lights = new ArrayList<>();
        AABB near = new AABB(
                camera.x - REACH,
                camera.y - REACH,
                camera.z - REACH,
                camera.x + REACH,
                camera.y + REACH,
                camera.z + REACH);
        for (Entity entity : level.getEntities((Entity) null, near)) {
            // Only the local player in spectator mode is skipped. Other spectators are still
            // scanned.
            if (entity.isSpectator() && entity == minecraft.player) {
                continue;
            }
            float strength = 0f;
            float[] col = WARM;
            if (entity instanceof LivingEntity living) {
                ItemStack mainHand = living.getMainHandItem();
                ItemStack offHand = living.getOffhandItem();
                float main = itemLight(mainHand);
                float off = itemLight(offHand);
                // The comparisons are strict, so on a tie the main hand beats the off hand and a
                // held item beats the mob's own glow.
                if (main > strength) {
                    strength = main;
                    col = colourOf(mainHand);
                }
                if (off > strength) {
                    strength = off;
                    col = colourOf(offHand);
                }
                // mobs that glow by themselves
                float nat = naturalLight(entity);
                if (nat > strength) {
                    strength = nat;
                    col = naturalColour(entity);
                }
            } else if (entity instanceof ItemEntity dropped) {
                strength = itemLight(dropped.getItem());
                col = colourOf(dropped.getItem());
            } else if (BOLT_LIGHT
                    && entity instanceof LightningBolt
                    && ((ClientLevelFlashAccessor) level).galnefen$skyFlashTime()
                            > 0
                    && !minecraft.options.hideLightningFlash().get()) {
                // a strike lights the surroundings in cold light while the sky flash lasts.
                strength = 15f;
                col = COOL;
            }
            // Burning raises strength to at least 10 with the fire colour. A held light of 10 or
            // more keeps its own colour.
            if (entity.isOnFire() && strength < 10f) {
                strength = 10f;
                col = FIRE;
            }
            // an eased light is kept while it fades, even once the entity no longer emits.
            if (strength <= 0f && !(RANK && EASED.containsKey(entity.getId()))) {
                continue;
            }
            Vec3 pos;
            if (entity instanceof LivingEntity) {
                // from the eye, nudged down a little
                pos = entity.getEyePosition(partialTick).subtract(0.0, 0.30, 0.0);
            } else {
                pos = entity.getPosition(partialTick).add(0.0, 0.25, 0.0);
            }
            // Entry: [0] strength, [1..3] pos, [4..6] colour, [7] frame of last update.
            if (RANK) {
                double[] e = EASED.get(entity.getId());
                if (e == null) {
                    e = new double[8];
                    EASED.put(entity.getId(), e);
                }
                // Easing from 0 toward 15 with dt = 0.05 uses a factor of 0.333, which gives 5
                // after one frame.
                e[0] += (strength - e[0]) * Math.min(1.0, dt / EASE_SECONDS);
                if (strength > 0f) {
                    // the colour tracks the item only while there is one
                    e[4] = col[0];
                    e[5] = col[1];
                    e[6] = col[2];
                }
                e[1] = pos.x;
                e[2] = pos.y;
                e[3] = pos.z;
                e[7] = collectFrame;
                // Below 0.25 the light is not used. Its entry is removed only once the entity has
                // stopped emitting, so a light still fading in keeps its progress.
                if (e[0] < 0.25) {
                    if (strength <= 0f) EASED.remove(entity.getId());
                    continue;
                }
                // a fade-out keeps the last colour it had
                strength = (float) e[0];
                // Copies e[4..6]. While the entity emits, these equal col. During a fade they keep
                // the last colour seen.
                col = new float[] {(float) e[4], (float) e[5], (float) e[6]};
            }
            double d2 = pos.distanceToSqr(camera);
            // rank key: distance minus strength minus the held bonus; squared distance when RANK is off.
            double key = RANK
                    ? Math.sqrt(d2)
                            - strength
                            - (HELD.contains(entity.getId()) ? HOLD_BONUS : 0.0)
                    : d2;
            lights.add(new Light(pos.x, pos.y, pos.z, strength, col, key));
            // index to entity id, so the held set can be rebuilt after sorting.
            if (RANK) lastIds.put(lights.size() - 1, entity.getId());
        }

        // Fade eased lights whose entity was not seen in this frame's scan.
        if (RANK) {
            // This catches entries whose entity was not returned by this frame's scan, for example
            // one that moved out of the box. They get no held bonus.
            var it = EASED.int2ObjectEntrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                double[] e = entry.getValue();
                if (e[7] == collectFrame) continue; // already updated in the scan above
                // The target is zero. When the factor reaches 1, the entry drops to 0 and is
                // removed below.
                e[0] -= e[0] * Math.min(1.0, dt / EASE_SECONDS);
                e[7] = collectFrame;
                if (e[0] < 0.25) {
                    it.remove();
                    continue;
                }
                double dx = e[1] - camera.x, dy = e[2] - camera.y, dz = e[3] - camera.z;
                lights.add(new Light(
                        e[1],
                        e[2],
                        e[3],
                        (float) e[0],
                        new float[] {(float) e[4], (float) e[5], (float) e[6]},
                        Math.sqrt(dx * dx + dy * dy + dz * dz)
                                - e[0]));
                lastIds.put(lights.size() - 1, entry.getIntKey());
            }
        }

        // sort an index so each candidate's position still maps back to its entity id.
        Integer[] order = new Integer[lights.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Arrays.sort on an object array is stable, so candidates with equal keys keep their scan
        // order.
        Arrays.sort(
                order,
                (i, j) -> Double.compare(
                        lights.get(i).d2, lights.get(j).d2));
        List<Light> ordered = new ArrayList<>(order.length);
        HELD.clear();
        for (int i = 0; i < order.length; i++) {
            ordered.add(lights.get(order[i]));
            // the eight winners become next frame's held set.
            if (RANK && i < 8) {
                Integer id = lastIds.get(order[i]);
                if (id != null) HELD.add(id);
            }
        }
        // Indices are only valid for this frame's list, so the map is emptied before the next
        // frame.
        lastIds.clear();
        lights.clear();
        lights.addAll(ordered);
        // Candidates past the eighth are dropped.
        int used = Math.min(lights.size(), 8);
        for (int i = 0; i < used; i++) {
            Light from = lights.get(i);
            // Positions are sent relative to the camera, so the float values stay small even far
            // from the world origin.
            frame.dynLightPos[i * 4] = (float) (from.x - camera.x);
            frame.dynLightPos[i * 4 + 1] = (float) (from.y - camera.y);
            frame.dynLightPos[i * 4 + 2] = (float) (from.z - camera.z);
            frame.dynLightPos[i * 4 + 3] = from.level;
            frame.dynLightCol[i * 4] = from.col[0];
            frame.dynLightCol[i * 4 + 1] = from.col[1];
            frame.dynLightCol[i * 4 + 2] = from.col[2];
            frame.dynLightCol[i * 4 + 3] = 1f;
        }
        // Count is updated every frame. Describe is refreshed only under Autopilot and otherwise
        // keeps its last text.
        count = used;
        if (Autopilot.enabled()) {
            StringBuilder detail = new StringBuilder();
            for (int i = 0; i < used; i++) {
                Light from = lights.get(i);
                detail.append(String.format(
                        Locale.ROOT,
                        "[%.1f %.1f %.1f L%.0f] ",
                        from.x - camera.x,
                        from.y - camera.y,
                        from.z - camera.z,
                        from.level));
            }
            describe = used + " light(s) " + detail;
        }
    }

    // lights used last frame and, under Autopilot, their description
    private static int count;
    private static String describe = "";

    public static int count() {
        return count;
    }

    public static String describe() {
        return describe;
    }

    /** Light an item emits when held or dropped. */
    static float itemLight(ItemStack stack) {
        // A null or empty stack emits nothing.
        if (stack == null || stack.isEmpty()) return 0;
        Item item = stack.getItem();
        if (item == Items.LAVA_BUCKET) return 15;
        if (item == Items.BLAZE_ROD
                || item == Items.BLAZE_POWDER) return 10;
        if (item == Items.GLOW_INK_SAC) return 8;
        if (item == Items.NETHER_STAR) return 12;
        if (item == Items.GLOW_BERRIES) return 14;
        if (item == Items.SPECTRAL_ARROW) return 8;
        // Uses the block's default state, so a block whose emission depends on its state reports
        // the default value.
        if (item instanceof BlockItem block) {
            // the block's own light emission
            return block.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }

    /** Colour for a held/dropped item. */
    static float[] colourOf(ItemStack stack) {
        Item item = stack.getItem();
        if (item == Items.LAVA_BUCKET) return LAVA;
        if (item == Items.BLAZE_ROD
                || item == Items.BLAZE_POWDER) return FIRE;
        if (item == Items.GLOW_INK_SAC || item == Items.SPECTRAL_ARROW)
            return COOL;
        if (item == Items.NETHER_STAR) return COOL;
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            // With the shared table on, every block item takes its colour from BlockLightGrid, and
            // the fixed lists below are never reached.
            if (SHARED_TABLE) return ratioOf(BlockLightGrid.emitterColourOf(block));
            if (block == Blocks.SOUL_TORCH || block == Blocks.SOUL_LANTERN || block == Blocks.SOUL_CAMPFIRE
                    || block == Blocks.SOUL_FIRE) return SOUL;
            if (block == Blocks.REDSTONE_TORCH || block == Blocks.REDSTONE_LAMP || block == Blocks.REDSTONE_ORE
                    || block == Blocks.REDSTONE_BLOCK) return RED;
            if (block == Blocks.MAGMA_BLOCK || block == Blocks.LAVA || block == Blocks.LAVA_CAULDRON) return LAVA;
            if (block == Blocks.SEA_LANTERN
                    || block == Blocks.BEACON
                    || block == Blocks.CONDUIT
                    || block == Blocks.END_ROD
                    || block == Blocks.VERDANT_FROGLIGHT
                    || block == Blocks.PEARLESCENT_FROGLIGHT) return COOL;
            if (block == Blocks.GLOWSTONE
                    || block == Blocks.SHROOMLIGHT
                    || block == Blocks.OCHRE_FROGLIGHT
                    || block == Blocks.JACK_O_LANTERN) return GOLD;
        }
        return WARM;
    }

    // ---- shared emitter table (opt-out: galnefen.dynamicLights.sharedTable=false) ----
    private static final boolean SHARED_TABLE = !"false".equals(System.getProperty("galnefen.dynamicLights.sharedTable"));

    /** Memoised colour ratios per packed colour. */
    private static final Int2ObjectOpenHashMap<float[]> RATIOS =
            new Int2ObjectOpenHashMap<>();

    /** Colour ratios for a packed RGB: scaled to the luminance of the 1/0.62/0.30 pivot and divided by
     * the pivot per channel. A near-black colour gives zero. */
    static float[] ratioOf(int rgb) {
        float[] memo = RATIOS.get(rgb);
        if (memo != null) return memo;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        final float LUM_R = 0.2126f, LUM_G = 0.7152f, LUM_B = 0.0722f; // BT.709
        final float PR = 1f, PG = 0.62f, PB = 0.30f;
        float cr = 0f, cg = 0f, cb = 0f;
        // 0.2126·1 + 0.7152·0.62 + 0.0722·0.30 ≈ 0.6777. The pivot colour itself therefore maps to
        // ratios 1/1/1.
        float lp = 0.6777f; // luminance of the pivot
        float l = LUM_R * r + LUM_G * g + LUM_B * b;
        // White gives l = 1 and ratios of about 0.68 / 1.09 / 2.26. Near-black yields 0/0/0, so
        // the light has no colour.
        if (l > 1e-4f) {
            float k = lp / l;
            cr = r * k / PR;
            cg = g * k / PG;
            cb = b * k / PB;
        }
        float[] v = {cr, cg, cb};
        RATIOS.put(rgb, v);
        return v;
    }

    /** Light a mob gives off by itself. */
    static float naturalLight(Entity e) {
        // Off falls back to matching on the entity type's name.
        if (SHARED_TABLE) {
            EntityType<?> t = e.getType();
            if (t == EntityTypes.BLAZE) return 10;
            if (t == EntityTypes.MAGMA_CUBE) return 8;
            if (t == EntityTypes.GLOW_SQUID) return 6;
            if (t == EntityTypes.ALLAY) return 4;
            return 0;
        }
        // Falls back to a substring match on the type's string form.
        String id = e.getType().toString();
        if (id.contains("blaze")) return 10;
        if (id.contains("magma_cube")) return 8;
        if (id.contains("glow_squid")) return 6;
        if (id.contains("allay")) return 4;
        return 0;
    }

    static float[] naturalColour(Entity e) {
        if (!SHARED_TABLE) return FIRE;
        EntityType<?> t = e.getType();
        // Goes through ratioOf, so the result is memoised after the first call.
        if (t == EntityTypes.GLOW_SQUID) return ratioOf(0x4DFFE0);
        if (t == EntityTypes.ALLAY) return ratioOf(0x8CD9FF);
        return FIRE;
    }

    // ---- held-item light floor ----

    /**
     * Lift an entity's packed block light to what it carries or burns with, so a held light also lights
     * its holder. Off: galnefen.dynamicLights.handLight=false.
     */
    private static final boolean HAND_LIGHT = !"false".equals(System.getProperty("galnefen.dynamicLights.handLight"));

    /**
     * Block light sits in bits 4..7 of packed. It is only ever raised, never lowered. A block
     * light of 5 next to held glow berries (14) becomes 14.
     */
    public static int liftPacked(Entity entity, int packed) {
        if (!HAND_LIGHT || entity == null) return packed;
        if (LDL_OWNS) return packed; // LambDynamicLights handles held lights: do not double it
        // with dynamic lights off there is no floor
        if (!GalneFenConfig.get().dynamicLights) return packed;
        Minecraft mc = Minecraft.getInstance();
        float held = 0;
        // Only the local player gets a held-item floor. Other mobs holding lights keep their
        // packed value.
        if (entity == mc.player && entity instanceof LivingEntity living) {
            held = Math.max(itemLight(living.getMainHandItem()), itemLight(living.getOffhandItem()));
        } else if (entity instanceof ItemEntity dropped) {
            held = itemLight(dropped.getItem());
        }
        if (entity.isOnFire()) held = Math.max(held, 10f);
        int mine = (packed >> 4) & 15;
        // The float is truncated and capped at 15.
        int lift = Math.min(15, Math.max(mine, (int) held));
        // When nothing is lifted, the same int comes back. Otherwise bits 4..7 are cleared and the
        // lifted value is written in.
        return lift == mine ? packed : ((packed & ~0xF0) | (lift << 4));
    }
}

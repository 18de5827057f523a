package dev.galnefen.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.Diag;
import dev.galnefen.client.DynamicLights;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.debug.Autopilot;
import dev.galnefen.client.gpu.CelestialSprites;
import dev.galnefen.client.gpu.EntityDraws;
import dev.galnefen.client.gpu.FrameCapture;
import dev.galnefen.client.gpu.GpuTimer;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.gpu.PlayerShadow;
import dev.galnefen.client.gpu.RenderScale;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.gpu.ShadowCascades;
import dev.galnefen.client.lod.LodPregen;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.packs.cem.CemRuntime;
import dev.galnefen.client.packs.sky.CustomSky;
import dev.galnefen.client.rt.EntityReflection;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.uniform.FarOrigin;
import dev.galnefen.client.uniform.FrameUniforms;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the per-frame uniforms to the renderer at the start of level rendering and runs the post chain once the
 * scene has been drawn.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    private static final Matrix4f GALNEFEN_SCRATCH = new Matrix4f();

    /** The four shadow cascades and their light-space matrices, refit every frame. */
    private static final ShadowCascades SHADOW_CASCADES = new ShadowCascades();

    /** Cascade-math scratch: the camera eye relative to the far origin. */
    private static final Vector3f galnefen$cascadeEye = new Vector3f();

    /** Previous-frame view-projection, for the motion vectors. */
    private static final Matrix4f PREV_VIEW_PROJ = new Matrix4f();

    /** Smoothed ground wetness. Rises over about 12 s and drains over about 90 s. */
    private static float groundWetness;

    /** Brief sky-ambient boost on strikes, decaying over about 0.15 s. */
    private static float lightningFlash;

    /** {@code -Dgalnefen.lightning.ignoreHideOption=true} flashes even for players who disabled the visual. */
    private static final boolean IGNORE_HIDE_LIGHTNING =
            Boolean.getBoolean("galnefen.lightning.ignoreHideOption");

    /**
     * When on, a strike is read from the level's sky flash timer; when off, from new lightning bolt entities near
     * the camera.
     */
    private static final boolean LIGHTNING_SKY_FLASH =
            !"false".equals(System.getProperty("galnefen.lightning.skyFlash"));

    /** Newest bolt id seen, per level. Bolts with a larger id are new strikes. */
    private static int maxBoltId = Integer.MIN_VALUE;

    /** Level the id above belongs to. A different level starts from scratch. */
    private static WeakReference<ClientLevel> boltLevel = new WeakReference<>(null);

    /** The level of the last frame. A new level is treated as a camera cut. */
    @Unique
    private static WeakReference<ClientLevel> galnefen$cutLevel = new WeakReference<>(null);

    /** False until the first level has been seen, so joining a world is not itself a cut. */
    @Unique
    private static boolean galnefen$levelSeen;

    /** Off restores the old behaviour of never treating a new level as a discontinuity. */
    @Unique
    private static final boolean GALNEFEN$NEW_LEVEL_CUT =
            !"false".equals(System.getProperty("galnefen.newLevelCut"));

    /** Eased water stir from horizontal camera speed. */
    private static float waterStir;

    /** Rise and fall time constants of the water stir, in seconds. */
    private static final float STIR_RISE_SECONDS = 0.15f;
    private static final float STIR_FALL_SECONDS = 2.5f;
    /** Horizontal speed, in blocks per second, at which stirring is full. */
    private static final float STIR_FULL_SPEED = 2.2f;
    /** Beyond this a move is treated as a teleport or a respawn, not as swimming. */
    private static final float STIR_TELEPORT = 1.0f;

    /** Rise and fall time constants of the ground wetness, in seconds. */
    private static final float WET_RISE_SECONDS = 12f;
    private static final float WET_FALL_SECONDS = 90f;

    /** {@code -Dgalnefen.autopilot=<anything>} snaps state instead of fading it, so captures are deterministic. */
    private static final boolean SNAP_WETNESS =
            System.getProperty("galnefen.autopilot") != null;

    /** Heat gauges: scan radius and steps in blocks, saturating hit count, and easing time constants in seconds. */
    private static final int HEAT_RADIUS = 24;
    private static final int HEAT_STEP = 3;
    private static final int HEAT_STEP_Y = 1;
    private static final float HEAT_FULL = 72f;
    private static final float HEAT_RISE_SECONDS = 3f;
    private static final float HEAT_FALL_SECONDS = 14f;
    /** The scan walks block states, so it runs only every ten frames. */
    private static final int HEAT_SCAN_TICKS = 10;

    private static float groundHeat;
    private static float heatTarget;
    private static int heatScanCountdown;

    /** Eased sky brightness at the eye, and its time constant in seconds. */
    private static final float EYE_SKY_SECONDS = 0.35f;
    private static float eyeSkyEased;

    /** Scales the Rayleigh optical depths used for the sun colour. */
    private static final double SUN_EXTINCTION_SCALE =
            Double.parseDouble(System.getProperty("galnefen.sunExtinction", "1.0"));
    private static final double RAYLEIGH_R = 0.0411 * SUN_EXTINCTION_SCALE;
    private static final double RAYLEIGH_G = 0.0973 * SUN_EXTINCTION_SCALE;
    private static final double RAYLEIGH_B = 0.2428 * SUN_EXTINCTION_SCALE;

    /** Cap on the air mass used for sun extinction near the horizon. */
    private static final float SUN_MAX_AIR_MASS = 12f;
    /** Fraction of the sun's colour blended into the sky ambient near the horizon. */
    private static final float SKY_WARMTH = 0.65f;

    /** Previous-frame camera position, for the reprojection and the jump detection. */
    private static double prevCamX;
    private static double prevCamY;
    private static double prevCamZ;
    private static boolean havePrevCam;

    /** Previous frame's dimension id; a change counts as a camera cut. */
    private static float prevDimensionId;
    /** Start of the level render span, for the CPU timer. */
    @Unique
    private static long galnefen$levelStartNs;

    /** Squared eye-jump threshold (64 blocks) beyond which the reprojection history is void. */
    private static final double TELEPORT_SQ = 64.0 * 64.0;

    /** True on frames where the camera jumped, or the dimension or level changed. */
    private static boolean cameraDiscontinuity;

    /** Whether {@code frame.worldTime} holds a valid previous value. */
    private static boolean havePrevWorldTime;

    /** Bound on the water-ceiling walk so a tall water column cannot stall the frame. */
    private static final int WATER_CEILING_SCAN = 40;

    @Inject(method = "render", at = @At("HEAD"))
    private void galnefen$beginFrame(final GraphicsResourceAllocator resourceAllocator,
            final boolean renderOutline, final CameraRenderState cameraState, final GpuBufferSlice terrainFog,
            final Vector4f fogColor, final boolean shouldRenderSky, final boolean galnefen$lastArg,
            final CallbackInfo ci) {
        // Once a frame, active or not: pregeneration runs here when the tick event does not drive it.
        LodPregen.get().framePump();
        // The delta tracker and view matrix are read before activation is checked, so both are
        // ready on every path.
        final DeltaTracker deltaTracker = Minecraft.getInstance().getDeltaTracker();
        final Matrix4fc modelViewMatrix = cameraState.viewRotationMatrix;
        // Autopilot or a pending profile forces activation. A false result skips all the per-frame
        // work, including the entity draw frames.
        if (!GalneFenClient.activate(Autopilot.enabled() || GpuTimer.profileRequested())) {
            return;
        }
        EntityDraws.beginFrame();
        EntityReflection.beginFrame(cameraState.pos.x, cameraState.pos.y, cameraState.pos.z);
        final NacreRenderer renderer = GalneFenClient.renderer();
        if (renderer == null) {
            return;
        }
        // A failure here disables the shaders instead of passing the error up into the vanilla
        // render call.
        try {
        final Minecraft mc = Minecraft.getInstance();
        renderer.beginTimingFrame();
        galnefen$levelStartNs = System.nanoTime();
        // Before any world pass draws: the render scale swaps in the low-res targets.
        RenderScale.beginWorld(mc.gameRenderer.mainRenderTarget());
        // The renderer is resized before the uniforms are updated, so this frame's targets match
        // the main render target.
        renderer.resize(mc.gameRenderer.mainRenderTarget().width,
                mc.gameRenderer.mainRenderTarget().height);
        if (fogColor != null) {
            renderer.frame().fogColor.set(fogColor.x, fogColor.y, fogColor.z);
        }
        updateFrame(renderer.frame(), mc, cameraState, deltaTracker, modelViewMatrix);
        // The setup time is measured before the RT work, so lv-setup does not include the RT
        // update.
        long rtT0 = System.nanoTime();
        renderer.timer().addCpu("lv-setup", rtT0 - galnefen$levelStartNs);
        if (RtShadow.enabled()) {
            FrameUniforms.Frame f = renderer.frame();
            // The RT shadow uses the same key light as the cascades: the sun when sunIsKey,
            // otherwise the moon.
            RtShadow.get().prepareGeometry((LevelRenderer) (Object) this, cameraState.pos.x, cameraState.pos.y,
                    cameraState.pos.z, f.sunIsKey ? f.sunDirection : f.moonDirection, f);
            renderer.timer().addCpu("rt-update", System.nanoTime() - rtT0);
        }
        } catch (RuntimeException | LinkageError e) {
            GalneFenClient.disableAfterFailure("frame setup failed", e);
        }
    }

    /** Lets the RT shadow geometry drop its state when the level render data is reset. */
    @Inject(method = "resetLevelRenderData", at = @At("HEAD"))
    private void galnefen$levelRenderDataReset(final CallbackInfo ci) {
        RtShadow.onLevelRenderDataReset();
    }

    /**
     * Blocks the camera sits under the top of the contiguous water column above it, 0 when it is not in water. Walks
     * up from the eye cell through water only, stopping at {@link #WATER_CEILING_SCAN} cells.
     */
    private static float submergedRise(final ClientLevel level, final Vec3 eye) {
        if (level == null) {
            return 0f;
        }
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(eye.x), Mth.floor(eye.y), Mth.floor(eye.z));
        double surface = Double.NaN;
        // The walk stops at the first cell that is not water, so only a contiguous column counts.
        // A column taller than WATER_CEILING_SCAN cells is treated as ending at the last cell
        // scanned.
        for (int i = 0; i < WATER_CEILING_SCAN; i++) {
            final FluidState fs = level.getFluidState(p);
            if (!fs.is(FluidTags.WATER)) {
                break;
            }
            // The fluid height puts the surface partway up a partial cell. For example, a cell at
            // y = 62 with height 0.89 gives a surface of 62.89.
            surface = p.getY() + fs.getHeight(level, p);
            p.move(Direction.UP);
        }
        // NaN means the eye cell itself holds no water.
        if (Double.isNaN(surface)) {
            return 0f;
        }
        return (float) Math.max(surface - eye.y, 0.0);
    }

    /**
     * Medium code: 1 underwater, -1 down to -1.49 in lava by depth, -2 in powder snow, 0 otherwise. Spectators always
     * get 0.
     */
    @Unique
    private static final boolean GALNEFEN$MEDIUM_CODE =
            !"false".equals(System.getProperty("galnefen.mediumCode"));
    /** Lava code is {@code -(1 + span * min(depth / maxDepth, 1))}. */
    @Unique
    private static final float GALNEFEN$LAVA_CODE_SPAN = 0.49f;
    @Unique
    private static final float GALNEFEN$LAVA_CODE_DEPTH = 8f;

    /**
     * Sets the medium code, the vanilla lightmap effect strengths, and the fog distances for lava, powder snow,
     * blindness and darkness.
     */
    @Unique
    private static void galnefen$mediumAndEffects(final FrameUniforms.Frame frame, final Minecraft mc,
            final CameraRenderState cameraState, final DeltaTracker deltaTracker) {
        final FogType ft = cameraState.fogType;
        final Entity camEntity = mc.getCameraEntity();
        final boolean spectator = camEntity != null && camEntity.isSpectator();
        // Spectators get no lava or snow code.
        final boolean inLava = GALNEFEN$MEDIUM_CODE && !frame.underwater && !spectator && ft == FogType.LAVA;
        final boolean inSnow = GALNEFEN$MEDIUM_CODE && !frame.underwater && !spectator && ft == FogType.POWDER_SNOW;
        if (frame.underwater) {
            frame.medium = 1f;
        } else if (inLava) {
            // The depth ratio is capped at 1. For example, 4 blocks of lava gives -1 - 0.49 * 0.5
            // = -1.245, and 8 blocks or more gives -1.49.
            frame.medium = -1f - GALNEFEN$LAVA_CODE_SPAN
                    * Math.min(galnefen$lavaDepth(mc.level, cameraState.pos) / GALNEFEN$LAVA_CODE_DEPTH, 1f);
        } else if (inSnow) {
            frame.medium = -2f;
        } else {
            frame.medium = 0f;
        }

        // The effect arrays are cleared on every call, so any early return below leaves them at
        // zero.
        Arrays.fill(frame.effectParams, 0f);
        Arrays.fill(frame.effectFog, 0f);
        // A tuning value below 0.5 turns the effect data off completely.
        if (GalneFenPipelines.tuneHost("effectFog", 1f) < 0.5f) {
            return;
        }

        // Vanilla's lightmap effect strengths.
        final LightmapRenderState lm = mc.gameRenderer.gameRenderState().lightmapRenderState;
        frame.effectParams[0] = lm.nightVisionEffectIntensity;
        frame.effectParams[1] = lm.darknessEffectScale;
        frame.effectParams[2] = lm.brightness;
        frame.effectParams[3] = lm.bossOverlayWorldDarkening;

        final FogData fog = cameraState.fogData;
        if (fog == null) {
            return;
        }
        if (inLava || inSnow) {
            frame.effectFog[0] = fog.environmentalStart;
            // The end distance is kept at 0.001 or more so a shader dividing by it never divides
            // by zero.
            frame.effectFog[1] = Math.max(fog.environmentalEnd, 0.001f);
            frame.effectFog[2] = fog.skyEnd;
            return;
        }
        // A lava or snow fog type that was not coded as a medium, such as for a spectator or in
        // water, gets no effect fog.
        if (ft == FogType.LAVA || ft == FogType.POWDER_SNOW) {
            return;
        }
        if (!(camEntity instanceof LivingEntity living)) {
            return;
        }
        final MobEffectInstance blindness = living.getEffect(MobEffects.BLINDNESS);
        final MobEffectInstance darkness = living.getEffect(MobEffects.DARKNESS);
        if (blindness == null && darkness == null) {
            return;
        }
        final float d;
        if (blindness != null) {
            // Blindness fades over its last second; getDuration() is the remaining ticks.
            d = blindness.endsWithin(19) ? blindness.getDuration() / 20f : 1f;
        } else {
            d = darkness.getBlendFactor(living, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        final float shape = Math.clamp(d, 0f, 1f);

        frame.effectFog[0] = fog.environmentalStart;
        frame.effectFog[1] = Math.max(fog.environmentalEnd, 0.001f);
        frame.effectFog[2] = fog.skyEnd;
        // How strongly the effect hides the sky.
        frame.effectFog[3] = cameraState.entityRenderState != null && cameraState.entityRenderState.doesMobEffectBlockSky
                ? 1f - (1f - shape) * (1f - shape) : 0f;
    }

    /** Contiguous lava depth above the eye in blocks, 0 outside lava. Walks at most 16 cells. */
    @Unique
    private static float galnefen$lavaDepth(final ClientLevel level, final Vec3 eye) {
        if (level == null) {
            return 0f;
        }
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(eye.x), Mth.floor(eye.y), Mth.floor(eye.z));
        double surface = Double.NaN;
        for (int i = 0; i < 16; i++) {
            final FluidState fs = level.getFluidState(p);
            if (!fs.is(FluidTags.LAVA)) {
                break;
            }
            surface = p.getY() + fs.getHeight(level, p);
            p.move(Direction.UP);
        }
        if (Double.isNaN(surface)) {
            return 0f;
        }
        return (float) Math.max(surface - eye.y, 0.0);
    }

    /** Snaps the heat scan grid to world multiples of the step; {@code false} scans around the raw camera block. */
    @Unique
    private static final boolean GALNEFEN$HEAT_WORLD_LATTICE =
            !"false".equals(System.getProperty("galnefen.heatWorldLattice"));

    /**
     * Walks a cube around the camera and reports how heat-bearing it is, 0 to 1. Also sets the centroid, spread and
     * steam-contact targets of the heat sources found.
     */
    private static float scanHeat(final ClientLevel level, final CameraRenderState cameraState) {
        int cx = (int) Math.floor(cameraState.pos.x);
        int cy = (int) Math.floor(cameraState.pos.y);
        int cz = (int) Math.floor(cameraState.pos.z);
        if (GALNEFEN$HEAT_WORLD_LATTICE) {
            // floorDiv rounds toward negative infinity. A camera at x = -1 with a step of 3 snaps
            // to -3, so the sample grid stays fixed in the world while the camera moves.
            cx = Math.floorDiv(cx, HEAT_STEP) * HEAT_STEP;
            cz = Math.floorDiv(cz, HEAT_STEP) * HEAT_STEP;
        }
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int hits = 0;
        int contacts = 0;
        // Sums for the centroid and spread of the heat sources.
        long sumY = 0;
        long sumX = 0;
        long sumZ = 0;
        long sumX2 = 0;
        long sumZ2 = 0;
        // With a radius of 24 and a step of 3 there are 17 by 17 columns and 25 heights, so up to
        // 7225 block reads per scan.
        for (int dx = -HEAT_RADIUS; dx <= HEAT_RADIUS; dx += HEAT_STEP) {
            for (int dz = -HEAT_RADIUS; dz <= HEAT_RADIUS; dz += HEAT_STEP) {
                pos.set(cx + dx, cy, cz + dz);
                // Only the camera's Y is tested here, once per column. That is enough, because a
                // chunk covers the full height of the column.
                if (!level.hasChunkAt(pos)) {
                    // Only probe loaded chunks.
                    continue;
                }
                for (int dy = -12; dy <= 12; dy += HEAT_STEP_Y) {
                    final int wy = cy + dy;
                    // getMaxY is treated as exclusive, as the >= comparison shows.
                    if (wy < level.getMinY() || wy >= level.getMaxY()) {
                        continue;
                    }
                    pos.set(cx + dx, wy, cz + dz);
                    final BlockState st = level.getBlockState(pos);
                    if (st.getFluidState().is(FluidTags.LAVA) || st.is(Blocks.FIRE) || st.is(Blocks.SOUL_FIRE)
                            || st.is(Blocks.MAGMA_BLOCK) || st.is(Blocks.LAVA_CAULDRON)) {
                        hits++;
                        if (GALNEFEN$STEAM_CONTACT && galnefen$steamContact(level, pos, st)) {
                            contacts++;
                        }
                        // The steam check moves pos; put it back on the source cell.
                        pos.set(cx + dx, wy, cz + dz);
                        sumY += wy;
                        final long wx = cx + dx;
                        final long wz = cz + dz;
                        sumX += wx;
                        // The sums are kept as long. World coordinates around 30 million, when
                        // squared, overflow an int.
                        sumX2 += wx * wx;
                        sumZ += wz;
                        sumZ2 += wz * wz;
                    }
                }
            }
        }
        // The 0.5 moves the centroid to the centre of the cell. NaN marks that no sources were
        // found.
        heatYTarget = hits > 0 ? (float) sumY / hits + 0.5f : Float.NaN;
        heatXTarget = hits > 0 ? (float) sumX / hits + 0.5f : Float.NaN;
        heatZTarget = hits > 0 ? (float) sumZ / hits + 0.5f : Float.NaN;
        // Horizontal spread: E[w^2] - E[w]^2, clamped against rounding.
        if (hits > 0) {
            final double mx = (double) sumX / hits;
            final double mz = (double) sumZ / hits;
            final double vx = Math.max(0.0, (double) sumX2 / hits - mx * mx);
            final double vz = Math.max(0.0, (double) sumZ2 / hits - mz * mz);
            // For example, sources at x = 0 and x = 2 give a mean of 1 and an x variance of 1.
            heatSpreadTarget = (float) Math.sqrt(vx + vz);
        } else {
            heatSpreadTarget = Float.NaN;
        }
        // Saturates when a quarter of the sources touch water.
        steamContactTarget = hits > 0 ? Math.min(1f, 4f * contacts / hits) : 0f;
        // HEAT_FULL hits saturate the gauge. For example, 36 hits gives 0.5.
        return Math.min(1f, hits / HEAT_FULL);
    }

    /** True when the heat source has water on a side or above it, or is lava open to rain. */
    private static boolean galnefen$steamContact(final ClientLevel level,
            final BlockPos.MutableBlockPos pos, final BlockState st) {
        final int x = pos.getX();
        final int y = pos.getY();
        final int z = pos.getZ();
        // The cell below is not checked. Only the four sides and the cell above count as water
        // contact.
        final int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}};
        for (final int[] d : nb) {
            pos.set(x + d[0], y + d[1], z + d[2]);
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                return true;
            }
        }
        pos.set(x, y + 1, z);
        // This is only reached when no neighbour holds water. Rain counts at the cell above the
        // source.
        return st.getFluidState().is(FluidTags.LAVA) && level.isRainingAt(pos);
    }

    /** {@code -Dgalnefen.steamContact=false} turns steam contact off. */
    @Unique
    private static final boolean GALNEFEN$STEAM_CONTACT =
            !"false".equals(System.getProperty("galnefen.steamContact"));
    /** 0 to 1: share of heat sources in contact with water or rain. */
    private static float steamContactTarget;
    private static float steamContact;

    /** Eased heat-source centroid (world) and the centroid to ease toward; NaN when no heat sources. */
    private static float heatYTarget = Float.NaN;
    private static float heatXTarget = Float.NaN;
    private static float heatZTarget = Float.NaN;
    /** Horizontal spread target of the heat sources and its eased value. */
    private static float heatSpreadTarget = Float.NaN;
    private static float heatY;
    private static float heatX;
    private static float heatZ;
    private static float heatSpread;

    /** Sprites that must not sway in the wind, matched by name in the block atlas. */
    @Unique
    private static final String[] GALNEFEN$NO_WAVE = {
            "block/grass_block_side_overlay", "block/leaf_litter"};
    /** Last atlas filled, so the rect arrays rebuild only when the sprite set changes. */
    @Unique
    private static TextureAtlas galnefen$noWaveAtlas;
    @Unique
    private static boolean galnefen$noWaveWarned;
    /** Grass-top sprite of the last build; a different sprite means the atlas was restitched. */
    @Unique
    private static TextureAtlasSprite galnefen$noWaveSentinel;
    @Unique
    private static final boolean GALNEFEN$SPRITE_KEY =
            !"false".equals(System.getProperty("galnefen.celestialSpriteKey"));

    /** UV rect of the grass block top sprite. */
    @Unique
    private static final float[] GALNEFEN$GRASS_TOP = new float[4];
    /** Sprites for the natural-textures feature, up to 16; missing names are skipped. */
    @Unique
    private static final String[] GALNEFEN$NATURAL = {
            "block/grass_block_top", "block/sand", "block/red_sand", "block/dirt", "block/coarse_dirt",
            "block/gravel", "block/stone", "block/snow", "block/netherrack", "block/end_stone",
            "block/soul_sand", "block/clay", "block/bedrock", "block/moss_block", "block/podzol_top",
            "block/mycelium_top"};
    @Unique
    private static final float[] GALNEFEN$NATURAL_RECTS = new float[16 * 4];
    @Unique
    private static final float[] GALNEFEN$NO_WAVE_RECTS = new float[4 * 4];

    @Unique
    private static void galnefen$noWaveSprites(final Minecraft mc, final FrameUniforms.Frame frame) {
        TextureAtlas atlas;
        try {
            atlas = mc.getAtlasManager().getAtlasOrThrow(Identifier.withDefaultNamespace("blocks"));
        } catch (final RuntimeException e) {
            if (!galnefen$noWaveWarned) {
                galnefen$noWaveWarned = true;
                GalneFenClient.LOG.warn("wind: block atlas not found ({}); nothing pinned",
                        e.toString());
            }
            atlas = null;
        }
        // The sentinel catches a restitch into the same atlas object. When SPRITE_KEY is off, the
        // sentinel is always null, and only a change of atlas object triggers a rebuild.
        final TextureAtlasSprite sentinel = atlas == null || !GALNEFEN$SPRITE_KEY ? null
                : atlas.getSprite(Identifier.withDefaultNamespace("block/grass_block_top"));
        if (atlas != null
                && (atlas != galnefen$noWaveAtlas || sentinel != galnefen$noWaveSentinel)) {
            galnefen$noWaveSentinel = sentinel;
            Arrays.fill(GALNEFEN$NO_WAVE_RECTS, 0f);
            int n = 0;
            for (final String name : GALNEFEN$NO_WAVE) {
                if (n >= 4) {
                    break;
                }
                final TextureAtlasSprite sprite = atlas.getSprite(Identifier.withDefaultNamespace(name));
                // getSprite may hand back a fallback sprite for a missing name. The name check
                // keeps a fallback sprite from filling a slot.
                if (sprite != null && sprite.contents().name().getPath().equals(name)) {
                    GALNEFEN$NO_WAVE_RECTS[n * 4] = sprite.getU0();
                    GALNEFEN$NO_WAVE_RECTS[n * 4 + 1] = sprite.getV0();
                    GALNEFEN$NO_WAVE_RECTS[n * 4 + 2] = sprite.getU1();
                    GALNEFEN$NO_WAVE_RECTS[n * 4 + 3] = sprite.getV1();
                    n++;
                }
            }
            // Grass-top sprite rect for the natural-textures feature.
            Arrays.fill(GALNEFEN$GRASS_TOP, 0f);
            final TextureAtlasSprite top = atlas.getSprite(Identifier.withDefaultNamespace("block/grass_block_top"));
            if (top != null && top.contents().name().getPath().equals("block/grass_block_top")) {
                GALNEFEN$GRASS_TOP[0] = top.getU0();
                GALNEFEN$GRASS_TOP[1] = top.getV0();
                GALNEFEN$GRASS_TOP[2] = top.getU1();
                GALNEFEN$GRASS_TOP[3] = top.getV1();
            }
            Arrays.fill(GALNEFEN$NATURAL_RECTS, 0f);
            int nn = 0;
            for (final String name : GALNEFEN$NATURAL) {
                if (nn >= 16) { break; }
                final TextureAtlasSprite sp = atlas.getSprite(Identifier.withDefaultNamespace(name));
                if (sp != null && sp.contents().name().getPath().equals(name)) {
                    GALNEFEN$NATURAL_RECTS[nn * 4] = sp.getU0();
                    GALNEFEN$NATURAL_RECTS[nn * 4 + 1] = sp.getV0();
                    GALNEFEN$NATURAL_RECTS[nn * 4 + 2] = sp.getU1();
                    GALNEFEN$NATURAL_RECTS[nn * 4 + 3] = sp.getV1();
                    nn++;
                }
            }
            GalneFenClient.LOG.info("natural textures: {} sprite(s)", nn);
            // Glass by name; leaves by the "block/<block path>" naming in the block's namespace, up to 16.
            Arrays.fill(GALNEFEN$GLASS_RECTS, 0f);
            Arrays.fill(GALNEFEN$LEAF_RECTS, 0f);
            if (GALNEFEN$SPRITE_IDENTITY) {
                final String[] glass = {"block/glass", "block/glass_pane_top"};
                for (int gi = 0; gi < glass.length; gi++) {
                    final TextureAtlasSprite sp = atlas.getSprite(Identifier.withDefaultNamespace(glass[gi]));
                    if (sp != null && sp.contents().name().getPath().equals(glass[gi])) {
                        GALNEFEN$GLASS_RECTS[gi * 4] = sp.getU0();
                        GALNEFEN$GLASS_RECTS[gi * 4 + 1] = sp.getV0();
                        GALNEFEN$GLASS_RECTS[gi * 4 + 2] = sp.getU1();
                        GALNEFEN$GLASS_RECTS[gi * 4 + 3] = sp.getV1();
                    }
                }
                int nl = 0;
                // Leaf slots follow registry order and stop at 16. Leaves beyond the sixteenth are
                // not pinned.
                for (final Block b : BuiltInRegistries.BLOCK) {
                    if (nl >= 16) {
                        break;
                    }
                    if (!(b instanceof LeavesBlock)) {
                        continue;
                    }
                    final Identifier key = BuiltInRegistries.BLOCK.getKey(b);
                    final String name = "block/" + key.getPath();
                    final TextureAtlasSprite sp = atlas.getSprite(
                            Identifier.fromNamespaceAndPath(key.getNamespace(), name));
                    if (sp != null && sp.contents().name().getPath().equals(name)) {
                        GALNEFEN$LEAF_RECTS[nl * 4] = sp.getU0();
                        GALNEFEN$LEAF_RECTS[nl * 4 + 1] = sp.getV0();
                        GALNEFEN$LEAF_RECTS[nl * 4 + 2] = sp.getU1();
                        GALNEFEN$LEAF_RECTS[nl * 4 + 3] = sp.getV1();
                        nl++;
                    }
                }
                GalneFenClient.LOG.info("sprite identity: {} leaf sprite(s)", nl);
            }
            // The atlas is recorded only after a complete rebuild. A failed lookup leaves atlas
            // null and keeps the old arrays.
            galnefen$noWaveAtlas = atlas;
            GalneFenClient.LOG.info("wind: {} sprite(s) pinned still ({})", n,
                    String.join(", ", GALNEFEN$NO_WAVE));
        }
        // Copied into the frame every frame; unfilled slots are zero.
        System.arraycopy(GALNEFEN$NO_WAVE_RECTS, 0, frame.noWave, 0, frame.noWave.length);
        System.arraycopy(GALNEFEN$GRASS_TOP, 0, frame.grassTopSprite, 0, 4);
        System.arraycopy(GALNEFEN$NATURAL_RECTS, 0, frame.naturalSprites, 0, frame.naturalSprites.length);
        System.arraycopy(GALNEFEN$GLASS_RECTS, 0, frame.glassSprites, 0, frame.glassSprites.length);
        System.arraycopy(GALNEFEN$LEAF_RECTS, 0, frame.leafSprites, 0, frame.leafSprites.length);
    }

    /** Glass UV rects {@code [u0,v0,u1,v1]} x2 (glass block, glass pane top); unfilled slots stay zero. */
    @Unique
    private static final float[] GALNEFEN$GLASS_RECTS = new float[2 * 4];
    /** Leaf-block sprite UV rects {@code [u0,v0,u1,v1]}, up to 16 slots. */
    @Unique
    private static final float[] GALNEFEN$LEAF_RECTS = new float[16 * 4];
    /** {@code -Dgalnefen.spriteIdentity=false} turns the glass and leaf lookup off. */
    @Unique
    private static final boolean GALNEFEN$SPRITE_IDENTITY =
            !"false".equals(System.getProperty("galnefen.spriteIdentity"));

    /** Frame counter for the view bob log, which prints every 600 frames. */
    @Unique
    private static int GALNEFEN$BOB_LOG;

    /** Latch so a celestial probe failure is logged once. */
    @Unique
    private static boolean GALNEFEN$CELESTIAL_WARNED;

    /**
     * Take the moon phase from the MOON_PHASE attribute when the probe gives one; otherwise look up the
     * {@link MoonPhase} matching the day-count phase.
     */
    @Unique
    private static final boolean GALNEFEN$MOON_PHASE_ONE =
            !"false".equals(System.getProperty("galnefen.moonPhaseAttribute"));

    /** Reset the temporal history when the sky angle jumps more than 10 degrees in one frame. */
    @Unique
    private static final boolean GALNEFEN$CLOCK_JUMP_RESET =
            !"false".equals(System.getProperty("galnefen.clockJumpReset"));

    /** Sky angle of the last frame on the vanilla celestial path. */
    @Unique
    private static float galnefen$skyAngle;
    @Unique
    private static boolean galnefen$haveSkyAngle;
    /** Set on frames where the sky angle jumped. */
    @Unique
    private static boolean galnefen$clockJump;

    /** Clamp the sun elevation used for the sun colour at the horizon. */
    @Unique
    private static final boolean GALNEFEN$SUN_COLOR_HOLD =
            !"false".equals(System.getProperty("galnefen.sunColorHold"));

    /** Scale the moonlight by phase and moon height; the new-moon floor is a tunable. */
    @Unique
    private static final boolean GALNEFEN$MOON_LIGHT =
            !"false".equals(System.getProperty("galnefen.moonLight"));

    /** Turn off sun, moon and sky ambient outside the overworld. */
    @Unique
    private static final boolean GALNEFEN$DIM_SUN =
            !"false".equals(System.getProperty("galnefen.dimSun"));

    /** Zero rain and thunder in levels that cannot have weather. */
    @Unique
    private static final boolean GALNEFEN$DIM_WEATHER =
            !"false".equals(System.getProperty("galnefen.dimWeather"));

    /** Scale the fog density by the fogOpacity tunable. */
    @Unique
    private static final boolean GALNEFEN$FOG_SLIDER_DENSITY =
            !"false".equals(System.getProperty("galnefen.fogSliderDensity"));

    /** Take the overworld fog colour from the environment attributes. */
    @Unique
    private static final boolean GALNEFEN$FOG_COLOR_ATTRIBUTE =
            !"false".equals(System.getProperty("galnefen.fogColorAttribute"));

    /** Fade the stars by the STAR_BRIGHTNESS environment attribute. */
    @Unique
    private static final boolean GALNEFEN$STAR_ATTRIBUTE =
            !"false".equals(System.getProperty("galnefen.starAttribute"));

    /**
     * Drive the aurora from the share of snowy biomes around the camera, re-sampled every 40 frames and eased
     * over 20 s.
     */
    @Unique
    private static final boolean GALNEFEN$AURORA_REGION =
            !"false".equals(System.getProperty("galnefen.auroraRegion"));

    /** Sun height at which the key light switches between sun and moon. */
    @Unique
    private static final float GALNEFEN$SY_KEY_SWITCH = -0.0719f;
    /** Luminance of the sky ambient at noon; the End light is normalised to it. */
    @Unique
    private static final float GALNEFEN$NOON_AMBIENT_LUM = 0.3889f;

    /** Aurora climate value, its target, and the re-sample countdown. */
    @Unique
    private static float galnefen$auroraTemp = Float.NaN;
    @Unique
    private static float galnefen$auroraTarget = 0.7f;
    @Unique
    private static int galnefen$auroraCountdown;
    @Unique
    private static boolean galnefen$skyProbeWarned;

    /** Pass the eased, luminance-normalised biome sky colour to the shader. */
    @Unique
    private static final boolean GALNEFEN$SKY_BIOME_HUE =
            !"false".equals(System.getProperty("galnefen.skyBiomeHue"));

    /** Lens wetness from rain and from leaving water; off sends -1. */
    @Unique
    private static final boolean GALNEFEN$LENS_HISTORY =
            !"false".equals(System.getProperty("galnefen.lensHistory"));
    /** Rain fog eased and weighted by sky exposure; off passes the raw rain level. */
    @Unique
    private static final boolean GALNEFEN$RAIN_FOG =
            !"false".equals(System.getProperty("galnefen.rainFog"));
    /** Eased biome sky tint; NaN until first set. */
    @Unique
    private static final float[] galnefen$skyHue = {Float.NaN, 1f, 1f};
    /** Pass the eased biome fog tint, packed into {@code skyBiome[3]}. */
    @Unique
    private static final boolean GALNEFEN$CAVE_BIOME_FOG =
            !"false".equals(System.getProperty("galnefen.caveBiomeFog"));
    @Unique
    private static final float[] galnefen$fogHue = {Float.NaN, 1f, 1f};
    /** Lens wetness: up fast in rain, down slow after. */
    @Unique
    private static float galnefen$lensWet;
    /** Eased rain fog amount; NaN until first set. */
    @Unique
    private static float galnefen$rainFogEased = Float.NaN;
    /** Whether the eye was in water last frame. */
    @Unique
    private static boolean galnefen$eyeWasSubmerged;

    @Unique
    private static void galnefen$wxEye(final FrameUniforms.Frame frame,
            final ClientLevel level, final CameraRenderState cameraState) {
        // The step is clamped to 0 to 0.5 s, so a stall cannot snap the eased values in one frame.
        final float dt = Math.min(Math.max(frame.frameSeconds, 0f), 0.5f);
        final BlockPos eye = cameraState.blockPos;
        final float sky = level.getBrightness(LightLayer.SKY, eye);
        final Biome biome = level.getBiome(eye).value();
        final boolean canRain = biome.hasPrecipitation();
        final Biome.Precipitation pr =
                canRain ? biome.getPrecipitationAt(eye, level.getSeaLevel())
                        : Biome.Precipitation.NONE;
        final float rain = Math.clamp(frame.rain, 0f, 1f);
        // Sky light from 4 up to 10 fades the rain fog in. A biome without precipitation gets half
        // weight.
        final float fogTarget = rain * Math.clamp((sky - 4f) / 6f, 0f, 1f)
                * (pr != Biome.Precipitation.NONE ? 1f : 0.5f);
        if (Float.isNaN(galnefen$rainFogEased) || cameraDiscontinuity) {
            galnefen$rainFogEased = fogTarget;
        } else {
            galnefen$rainFogEased += (fogTarget - galnefen$rainFogEased)
                    * (1f - (float) Math.exp(-dt / 2f));
        }
        final FogType ft = cameraState.fogType;
        final boolean submerged = ft == FogType.WATER;
        final boolean inAir = ft != FogType.WATER
                && ft != FogType.LAVA
                && ft != FogType.POWDER_SNOW;
        final float lensTarget = inAir && pr == Biome.Precipitation.RAIN
                && level.canSeeSky(eye) ? rain : 0f;
        // Leaving water only gives a wet lens when arriving into air. The previous-submerged flag
        // is updated after this choice.
        if (!inAir || cameraDiscontinuity) {
            galnefen$lensWet = 0f;
        } else if (galnefen$eyeWasSubmerged) {
            // Leaving water leaves the lens fully wet.
            galnefen$lensWet = 1f;
        } else {
            galnefen$lensWet += (lensTarget - galnefen$lensWet)
                    * (1f - (float) Math.exp(-dt / (lensTarget > galnefen$lensWet ? 2f : 8f)));
        }
        galnefen$eyeWasSubmerged = submerged;
        frame.wxEye[0] = GALNEFEN$LENS_HISTORY ? galnefen$lensWet : -1f;
        frame.wxEye[1] = GALNEFEN$RAIN_FOG ? galnefen$rainFogEased : Math.clamp(frame.rain, 0f, 1f);
        frame.wxEye[2] = GALNEFEN$STEAM_CONTACT ? steamContact : -1f;
        frame.wxEye[3] = 1f;
    }

    @Unique
    private static void galnefen$nightSkyAndFog(final FrameUniforms.Frame frame,
            final Minecraft mc, final ClientLevel level, final CameraRenderState cameraState) {
        final float pt = frame.frameDelta;
        // Dimension ids below 1.5 count as the overworld.
        final boolean overworld = frame.dimensionId < 1.5f;
        frame.starBrightness = 1f;
        Arrays.fill(frame.endFlash, 0f);
        try {
            final EnvironmentAttributeProbe probe = mc.gameRenderer.mainCamera().attributeProbe();
            if (GALNEFEN$STAR_ATTRIBUTE && overworld) {
                frame.starBrightness =
                        Math.clamp(probe.getValue(EnvironmentAttributes.STAR_BRIGHTNESS, pt) / 0.5f, 0f, 1f);
            }
            Arrays.fill(frame.skyBiome, 0f);
            if (GALNEFEN$SKY_BIOME_HUE && overworld) {
                final Vector3fc sc = probe.getValue(EnvironmentAttributes.SKY_COLOR, pt);
                final float r = (float) Math.pow(Math.max(sc.x(), 0f), 2.2);
                final float g = (float) Math.pow(Math.max(sc.y(), 0f), 2.2);
                final float b = (float) Math.pow(Math.max(sc.z(), 0f), 2.2);
                final float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                // Reference sky colour the tint is normalised against.
                final float R0 = (float) Math.pow(120.0 / 255.0, 2.2);
                final float G0 = (float) Math.pow(167.0 / 255.0, 2.2);
                final float B0 = 1f;
                final float L0 = 0.2126f * R0 + 0.7152f * G0 + 0.0722f * B0;
                // A sky that is almost black keeps the previous tint instead of dividing by a
                // luminance near zero.
                if (l > 1e-4f) {
                    final float tr = r / l / (R0 / L0);
                    final float tg = g / l / (G0 / L0);
                    final float tb = b / l / (B0 / L0);
                    if (Float.isNaN(galnefen$skyHue[0]) || cameraDiscontinuity) {
                        galnefen$skyHue[0] = tr;
                        galnefen$skyHue[1] = tg;
                        galnefen$skyHue[2] = tb;
                    } else {
                        final float k = 1f
                                - (float) Math.exp(-Math.min(Math.max(frame.frameSeconds, 0f), 0.5f) / 3f);
                        galnefen$skyHue[0] += (tr - galnefen$skyHue[0]) * k;
                        galnefen$skyHue[1] += (tg - galnefen$skyHue[1]) * k;
                        galnefen$skyHue[2] += (tb - galnefen$skyHue[2]) * k;
                    }
                }
                if (!Float.isNaN(galnefen$skyHue[0])) {
                    frame.skyBiome[0] = galnefen$skyHue[0];
                    frame.skyBiome[1] = galnefen$skyHue[1];
                    frame.skyBiome[2] = galnefen$skyHue[2];
                }
            }
            // Biome fog tint, packed into slot 3; 0 means none.
            frame.skyBiome[3] = 0f;
            if (GALNEFEN$CAVE_BIOME_FOG && overworld) {
                final Vector3fc fc = probe.getValue(EnvironmentAttributes.FOG_COLOR, pt);
                final float r = (float) Math.pow(Math.max(fc.x(), 0f), 2.2);
                final float g = (float) Math.pow(Math.max(fc.y(), 0f), 2.2);
                final float b = (float) Math.pow(Math.max(fc.z(), 0f), 2.2);
                final float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                // Reference fog colour the tint is normalised against.
                final float R0 = (float) Math.pow(192.0 / 255.0, 2.2);
                final float G0 = (float) Math.pow(216.0 / 255.0, 2.2);
                final float B0 = 1f;
                final float L0 = 0.2126f * R0 + 0.7152f * G0 + 0.0722f * B0;
                if (l > 1e-4f) {
                    final float tr = r / l / (R0 / L0);
                    final float tg = g / l / (G0 / L0);
                    final float tb = b / l / (B0 / L0);
                    if (Float.isNaN(galnefen$fogHue[0]) || cameraDiscontinuity) {
                        galnefen$fogHue[0] = tr;
                        galnefen$fogHue[1] = tg;
                        galnefen$fogHue[2] = tb;
                    } else {
                        final float k = 1f - (float) Math.exp(
                                -Math.min(Math.max(frame.frameSeconds, 0f), 0.5f) / 3f);
                        galnefen$fogHue[0] += (tr - galnefen$fogHue[0]) * k;
                        galnefen$fogHue[1] += (tg - galnefen$fogHue[1]) * k;
                        galnefen$fogHue[2] += (tb - galnefen$fogHue[2]) * k;
                    }
                }
                if (!Float.isNaN(galnefen$fogHue[0])) {
                    // Each channel quantised to 1..255, so a packed value of 0 is never a real tint.
                    final int qr = 1 + Math.round(Math.clamp(galnefen$fogHue[0], 0f, 2f) * 127f);
                    final int qg = 1 + Math.round(Math.clamp(galnefen$fogHue[1], 0f, 2f) * 127f);
                    final int qb = 1 + Math.round(Math.clamp(galnefen$fogHue[2], 0f, 2f) * 127f);
                    // This packs each channel into 8 bits. For example, a tint of 1 gives 128 per
                    // channel, which packs to 8421504. It is exact in a float, since 255 * 65536 +
                    // 255 * 256 + 255 is below 2^24.
                    frame.skyBiome[3] = qr * 65536 + qg * 256 + qb;
                }
            }
            if (GALNEFEN$FOG_COLOR_ATTRIBUTE && overworld) {
                final FogType ft = cameraState.fogType;
                if (ft == FogType.WATER) {
                    final Vector3fc c = probe.getValue(EnvironmentAttributes.WATER_FOG_COLOR, pt);
                    frame.fogColor.set(c.x(), c.y(), c.z());
                } else if (ft != FogType.LAVA
                        && ft != FogType.POWDER_SNOW) {
                    // Air: fog colour blended toward the weather-dimmed sky colour by the sky fog distance.
                    final Vector3fc fog = probe.getValue(EnvironmentAttributes.FOG_COLOR, pt);
                    Vector3fc sky = probe.getValue(EnvironmentAttributes.SKY_COLOR, pt);
                    final float rl = level.getRainLevel(pt);
                    final float tl = level.getThunderLevel(pt);
                    if (rl > 0f) {
                        sky = ARGB.scaleRGB(sky, 1f - rl * 0.5f, 1f - rl * 0.5f, 1f - rl * 0.4f);
                    }
                    if (tl > 0f) {
                        sky = ARGB.scaleRGB(sky, 1f - tl * 0.5f);
                    }
                    final float skyFogEnd =
                            Math.min(probe.getValue(EnvironmentAttributes.SKY_FOG_END_DISTANCE, pt) / 16f,
                                    mc.options.getEffectiveRenderDistance());
                    final float mix = 1f
                            - (float) Math.pow(Mth.clampedLerp(skyFogEnd / 32f, 0.25f, 1f), 0.25);
                    final Vector3fc c = ARGB.srgbLerp(mix, fog, sky);
                    frame.fogColor.set(c.x(), c.y(), c.z());
                }
            }
        } catch (final RuntimeException e) {
            if (!galnefen$skyProbeWarned) {
                galnefen$skyProbeWarned = true;
                GalneFenClient.LOG.warn(
                        "sky: attribute probe failed ({}); stars and fog colour as vanilla hands them",
                        e.toString());
            }
        }
        if (GALNEFEN$AURORA_REGION && overworld) {
            // The countdown runs once for every frame in the overworld. A cut or the first run
            // resamples at once.
            if (--galnefen$auroraCountdown <= 0 || cameraDiscontinuity
                    || Float.isNaN(galnefen$auroraTemp)) {
                galnefen$auroraCountdown = 40;
                final int sea = level.getSeaLevel();
                int snowy = 0;
                final double cx = cameraState.pos.x;
                final double cz = cameraState.pos.z;
                // Eight samples on a 96-block ring plus the centre.
                for (int i = 0; i < 9; i++) {
                    final double a = i * (Math.PI / 4.0);
                    final double r = i == 8 ? 0.0 : 96.0;
                    final BlockPos p = BlockPos.containing(cx + r * Math.cos(a), sea, cz + r * Math.sin(a));
                    if (level.getBiome(p).value().getPrecipitationAt(p, sea) == Biome.Precipitation.SNOW) {
                        snowy++;
                    }
                }
                // The target is 0.7 with no snowy samples and 0 when all nine samples snow.
                galnefen$auroraTarget = 0.7f * (1f - snowy / 9f);
            }
            if (SNAP_WETNESS || cameraDiscontinuity || Float.isNaN(galnefen$auroraTemp)) {
                galnefen$auroraTemp = galnefen$auroraTarget;
            } else {
                final float k = 1f - (float) Math.exp(-frame.frameSeconds / 20f);
                galnefen$auroraTemp += (galnefen$auroraTarget - galnefen$auroraTemp) * k;
            }
            frame.auroraClimate = galnefen$auroraTemp;
        } else {
            frame.auroraClimate = -1f;
        }
        // Dimension ids above 2.5 count as the End.
        if (frame.dimensionId > 2.5f && level.endFlashState() != null) {
            // Direction and intensity of the End flash.
            final EndFlashState ef = level.endFlashState();
            final double x = Math.toRadians(ef.getXAngle());
            final double phi = Math.toRadians(180.0 - ef.getYAngle());
            // This is a unit vector built from the two End flash angles in degrees.
            frame.endFlash[0] = (float) (-Math.cos(x) * Math.sin(phi));
            frame.endFlash[1] = (float) -Math.sin(x);
            frame.endFlash[2] = (float) (-Math.cos(x) * Math.cos(phi));
            frame.endFlash[3] = ef.getIntensity(pt);
        }
    }

    private static void updateFrame(final FrameUniforms.Frame frame, final Minecraft mc,
            final CameraRenderState cameraState, final DeltaTracker deltaTracker, final Matrix4fc modelViewMatrix) {
        // Projection as captured from the frame, when available.
        if (FrameCapture.hasProjection()) {
            FrameCapture.projection(frame.projection);
        }
        frame.view.set(modelViewMatrix);
        // Fold a rigid view bob out of the projection into the view; a non-rigid difference is left alone.
        if (FrameCapture.hasProjection() && cameraState.projectionMatrix != null
                && !"false".equals(System.getProperty("galnefen.bobFold"))) {
            final Matrix4f bob = new Matrix4f(cameraState.projectionMatrix)
                    .invert()
                    .mul(FrameCapture.projectionUnjittered(new Matrix4f()));
            final float det = bob.determinant3x3();
            final boolean rigid = Math.abs(det - 1.0f) < 1e-3f;
            if (rigid) {
                // The view takes the bob on its left, and the projection takes its inverse on its
                // right, so projection times view is unchanged and only the split between the two
                // moves.
                frame.view.set(bob).mul(modelViewMatrix);
                frame.projection.mul(new Matrix4f(bob).invert());
            }
            // The counter increases on every call, but logging also needs Diag, so it reports one
            // frame in 600.
            if ((GALNEFEN$BOB_LOG++ % 600) == 0 && Diag.on()) {
                GalneFenClient.LOG.info("view bob: det {} rigid {} translation ({}, {}, {}) m02 {}",
                        String.format(Locale.ROOT, "%.5f", det),
                        rigid,
                        String.format(Locale.ROOT, "%.4f", bob.m30()),
                        String.format(Locale.ROOT, "%.4f", bob.m31()),
                        String.format(Locale.ROOT, "%.4f", bob.m32()),
                        String.format(Locale.ROOT, "%.4f", bob.m20()));
            }
        }
        // The inverses are taken after the bob fold, so they match the final view and projection
        // and not the captured ones.
        frame.projection.invert(frame.invProjection);
        frame.view.invert(frame.invView);
        final Vec3 pos = cameraState.pos;
        frame.cameraPosition.set((float) pos.x, (float) pos.y, (float) pos.z);
        // Once per frame, from the camera position.
        FarOrigin.update(pos.x, pos.z);
        frame.eyeX = pos.x;
        frame.eyeY = pos.y;
        frame.eyeZ = pos.z;

        DynamicLights.collect(frame, mc, pos, deltaTracker.getGameTimeDeltaPartialTick(false),
                GalneFenConfig.get().dynamicLights);

        // Last frame's view-projection, shifted by the camera move; a jump counts as no move.
        double dx = havePrevCam ? pos.x - prevCamX : 0.0;
        double dy = havePrevCam ? pos.y - prevCamY : 0.0;
        double dz = havePrevCam ? pos.z - prevCamZ : 0.0;
        // The first frame has no previous camera and is never counted as a cut. Only the distance
        // test is made here; dimension and level changes set the flag further down in this method.
        cameraDiscontinuity = havePrevCam && dx * dx + dy * dy + dz * dz > TELEPORT_SQ;
        if (cameraDiscontinuity) {
            dx = 0.0;
            dy = 0.0;
            dz = 0.0;
        }
        // The old view-projection is read before it is overwritten on the next line. Swapping
        // these two lines would make the motion vectors use the current frame twice.
        frame.prevViewProj.set(PREV_VIEW_PROJ).translate((float) dx, (float) dy, (float) dz);
        PREV_VIEW_PROJ.set(frame.projection).mul(frame.view);
        prevCamX = pos.x;
        prevCamY = pos.y;
        prevCamZ = pos.z;
        havePrevCam = true;

        frame.frameDelta = deltaTracker.getGameTimeDeltaPartialTick(false);
        // Real time since the last frame, in seconds.
        frame.frameSeconds = deltaTracker.getRealtimeDeltaTicks() * 0.05f;
        frame.prevAnimClock = frame.animClock;
        if (Autopilot.enabled()) {
            // Captures use the autopilot's clock; a jump moves the previous value too.
            final float shotClock = Autopilot.captureAnimClock();
            // A clock jump of more than 0.5 s also moves prevAnimClock, so the jump does not show
            // up as a single frame of huge animation speed.
            if (Math.abs(shotClock - frame.animClock) > 0.5f) {
                frame.prevAnimClock = shotClock;
            }
            frame.animClock = shotClock;
        } else {
            // Clamped to 100 ms per frame so a stall does not jump the animation.
            frame.animClock += Math.min(Math.max(frame.frameSeconds, 0f), 0.1f);
        }
        frame.farPlane = mc.options.getEffectiveRenderDistance() * 16f;
        // With LOD on, the far plane reaches the LOD distance and the fade band and shadow origin are passed on.
        if (LodRenderer.enabled()) {
            frame.farPlane = Math.max(frame.farPlane, LodRenderer.distanceChunks() * 16f);
            frame.lodParams[0] = LodRenderer.fadeStart();
            frame.lodParams[1] = LodRenderer.fadeEnd();
            frame.lodParams[2] = LodRenderer.distanceChunks() * 16f;
            frame.lodParams[3] = 1f;
            LodRenderer.get().shadowOrigin(frame.lodShadowOrigin);
        } else {
            frame.lodParams[3] = frame.lodParams[2] = frame.lodParams[1] = frame.lodParams[0] = 0f;
            frame.lodShadowOrigin[3] = 0f;
        }
        // tan(fov/2) = 1 / P[1][1].
        final float m11 = Math.abs(frame.projection.m11());
        frame.fovTangent = m11 > 1e-6f ? 1f / m11 : 0.7f;
        frame.jitterX = FrameCapture.jitterX();
        frame.jitterY = FrameCapture.jitterY();
        frame.prevJitterX = FrameCapture.prevJitterX();
        frame.prevJitterY = FrameCapture.prevJitterY();

        final ClientLevel level = mc.level;
        if (level != null) {
            frame.dimensionId = FrameUniforms.classifyDimension(level);
            // A prevDimensionId of 0 means no dimension has been seen yet. The first level
            // therefore never triggers a cut from this test.
            if (prevDimensionId != 0f && frame.dimensionId != prevDimensionId) {
                cameraDiscontinuity = true;
            }
            prevDimensionId = frame.dimensionId;
            // The level is held through a WeakReference, so an unloaded level can be collected.
            // Once collected, get() returns null, and null never equals the current level.
            if (GALNEFEN$NEW_LEVEL_CUT && galnefen$cutLevel.get() != level) {
                // A fresh level is a cut even when the clock and the dimension did not change.
                if (galnefen$levelSeen) {
                    cameraDiscontinuity = true;
                }
                havePrevWorldTime = false;
                galnefen$cutLevel = new WeakReference<>(level);
                galnefen$levelSeen = true;
            }
            // The time is folded into one day, 0 to 1. A clock of 30000 gives 6000 / 24000 = 0.25.
            final float dayFraction = (level.getOverworldClockTime() % 24000L) / 24000f;
            // A new level restarts the previous time.
            frame.prevWorldTime = havePrevWorldTime ? frame.worldTime : dayFraction;
            havePrevWorldTime = true;
            frame.worldTime = dayFraction;
            // Tilted fallback path from the day fraction.
            final double angle = dayFraction * 2.0 * Math.PI;
            float sy = (float) Math.sin(angle);
            final float sx = (float) Math.cos(angle);
            final float SUN_TILT = 0.42f;
            frame.sunDirection.set(SUN_TILT, sy, sx).normalize();
            frame.moonDirection.set(frame.sunDirection).negate();
            // Vanilla path: sun and moon angles and the moon phase from the environment attributes. A probe failure
            // keeps the tilted path above.
            MoonPhase celestialPhase = null;
            if (!"false".equals(System.getProperty("galnefen.vanillaCelestial"))) {
                try {
                    final EnvironmentAttributeProbe probe = mc.gameRenderer
                            .mainCamera().attributeProbe();
                    final float pt = frame.frameDelta;
                    final float sa = probe.getValue(EnvironmentAttributes.SUN_ANGLE, pt)
                            * (float) (Math.PI / 180.0);
                    final float ma = probe.getValue(EnvironmentAttributes.MOON_ANGLE, pt)
                            * (float) (Math.PI / 180.0);
                    // This path leaves the z component at exactly 0. The vanillaPath test below
                    // depends on that to tell this path from the tilted fallback, which always has
                    // z = SUN_TILT.
                    frame.sunDirection.set((float) -Math.sin(sa), (float) Math.cos(sa), 0f);
                    frame.moonDirection.set((float) -Math.sin(ma), (float) Math.cos(ma), 0f);
                    sy = frame.sunDirection.y;
                    celestialPhase = probe.getValue(EnvironmentAttributes.MOON_PHASE, pt);
                } catch (final RuntimeException e) {
                    if (!GALNEFEN$CELESTIAL_WARNED) {
                        GALNEFEN$CELESTIAL_WARNED = true;
                        GalneFenClient.LOG.warn(
                                "celestial: attribute probe failed ({}); tilted path kept", e.toString());
                    }
                }
            }
            // Phase from the day count. Math.floorMod, not %, so the index stays in range for negative times.
            frame.moonPhase = (int) Math.floorMod(
                    level.getOverworldClockTime() / 24000L,
                    MoonPhase.COUNT);
            if (GALNEFEN$MOON_PHASE_ONE) {
                if (celestialPhase == null) {
                    for (final MoonPhase mp : MoonPhase.values()) {
                        if (mp.index() == frame.moonPhase) {
                            celestialPhase = mp;
                            break;
                        }
                    }
                } else {
                    frame.moonPhase = celestialPhase.index();
                }
            }
            CelestialSprites.update(mc, frame, celestialPhase);
            // Sky angle change since last frame, on the vanilla path only.
            final float skyA = (float) Math.atan2(-frame.sunDirection.x, frame.sunDirection.y);
            float turn = 0f;
            final boolean vanillaPath = Math.abs(frame.sunDirection.z) < 1e-4f;
            if (galnefen$haveSkyAngle && vanillaPath) {
                // The turn is wrapped into the range -pi to pi so the seam at midnight does not
                // count as a full revolution. An angle of 350 degrees followed by 5 degrees gives
                // -15 degrees, not 345.
                turn = galnefen$skyAngle - skyA;
                if (turn > (float) Math.PI) {
                    turn -= (float) (2.0 * Math.PI);
                }
                if (turn < -(float) Math.PI) {
                    turn += (float) (2.0 * Math.PI);
                }
            }
            // A turn of more than 10 degrees in one frame is a clock jump.
            galnefen$clockJump =
                    GALNEFEN$CLOCK_JUMP_RESET && Math.abs(turn) > (float) Math.toRadians(10.0);
            frame.skyTurn = galnefen$clockJump || cameraDiscontinuity || !vanillaPath ? 0f : turn;
            galnefen$skyAngle = skyA;
            // After a frame on the tilted path the stored angle is not used again. The next
            // vanilla frame then measures no turn instead of a false jump.
            galnefen$haveSkyAngle = vanillaPath;
            final CardinalLighting cl = level.cardinalLighting();
            frame.shadeDown = cl.down();
            frame.shadeUp = cl.up();
            frame.shadeNorthSouth = cl.north();
            frame.shadeWestEast = cl.west();
            frame.rain = level.getRainLevel(frame.frameDelta);
            frame.thunder = level.getThunderLevel(frame.frameDelta);
            if (GALNEFEN$DIM_WEATHER && !level.canHaveWeather()) {
                frame.rain = 0f;
                frame.thunder = 0f;
            }
            // Wetness eases toward the rain level.
            final float target = frame.rain;
            if (SNAP_WETNESS || cameraDiscontinuity) {
                groundWetness = target;
            } else {
                final float tau = target > groundWetness ? WET_RISE_SECONDS : WET_FALL_SECONDS;
                // The blend k = 1 - exp(-dt / tau) is independent of frame rate. At 60 fps, rising
                // with tau = 12 s, k is about 0.0014 per frame.
                final float k = 1f - (float) Math.exp(-frame.frameSeconds / Math.max(tau, 0.001f));
                groundWetness += (target - groundWetness) * k;
            }
            frame.wetness = groundWetness;
            galnefen$noWaveSprites(mc, frame);

            // Heat gauges, rescanned every HEAT_SCAN_TICKS frames and eased.
            if (--heatScanCountdown <= 0 || cameraDiscontinuity) {
                heatScanCountdown = HEAT_SCAN_TICKS;
                heatTarget = scanHeat(level, cameraState);
            }
            if (SNAP_WETNESS || cameraDiscontinuity) {
                groundHeat = heatTarget;
            } else {
                final float tau = heatTarget > groundHeat ? HEAT_RISE_SECONDS : HEAT_FALL_SECONDS;
                final float k = 1f - (float) Math.exp(-frame.frameSeconds / Math.max(tau, 0.001f));
                groundHeat += (heatTarget - groundHeat) * k;
            }
            frame.heat = groundHeat;
            if (SNAP_WETNESS || cameraDiscontinuity) {
                steamContact = steamContactTarget;
            } else {
                final float tau = steamContactTarget > steamContact ? HEAT_RISE_SECONDS : HEAT_FALL_SECONDS;
                steamContact += (steamContactTarget - steamContact) * (1f - (float) Math.exp(-frame.frameSeconds / tau));
            }
            // With no heat sources the targets are NaN. The eased centroid then keeps its last
            // value instead of turning into NaN.
            if (!Float.isNaN(heatYTarget)) {
                // When the heat is still 0, the centroid snaps to its target. The first sources
                // found then do not appear to slide in from an old position.
                final boolean holdHead = SNAP_WETNESS || cameraDiscontinuity || groundHeat <= 0f;
                if (holdHead) {
                    heatY = heatYTarget;
                    heatX = heatXTarget;
                    heatZ = heatZTarget;
                    heatSpread = heatSpreadTarget;
                } else {
                    final float tauY = heatYTarget > heatY ? HEAT_RISE_SECONDS : HEAT_FALL_SECONDS;
                    final float kY = 1f - (float) Math.exp(-frame.frameSeconds / Math.max(tauY, 0.001f));
                    heatY += (heatYTarget - heatY) * kY;
                    // Horizontal centroid and spread follow at the rise rate.
                    final float kXZ = 1f - (float) Math.exp(-frame.frameSeconds / HEAT_RISE_SECONDS);
                    heatX += (heatXTarget - heatX) * kXZ;
                    heatZ += (heatZTarget - heatZ) * kXZ;
                    heatSpread += (heatSpreadTarget - heatSpread) * kXZ;
                }
            }
            frame.heatY = heatY;
            frame.heatX = FarOrigin.relX(heatX);
            frame.heatZ = FarOrigin.relZ(heatZ);
            frame.heatSpread = heatSpread;

            // Water stir from horizontal camera speed; steps longer than STIR_TELEPORT count as jumps.
            float stirTarget = 0f;
            if (frame.frameSeconds > 1e-4f) {
                // A horizontal step of more than STIR_TELEPORT blocks in one frame gives a stir
                // target of 0. For example, 0.04 blocks in 0.0167 s is 2.4 blocks per second,
                // which clamps to full stir.
                final double step = Math.hypot(dx, dz);
                if (step <= STIR_TELEPORT) {
                    stirTarget = (float) Math.min(step / frame.frameSeconds / STIR_FULL_SPEED, 1.0);
                }
            }
            final float stirTau = stirTarget > waterStir ? STIR_RISE_SECONDS : STIR_FALL_SECONDS;
            waterStir += (stirTarget - waterStir) * (1f - (float) Math.exp(-frame.frameSeconds / Math.max(stirTau, 0.001f)));
            frame.stir = waterStir;

            final float elevation = Math.max(sy, 0f);

            // Sun colour from Rayleigh extinction over the Kasten-Young air mass.
            float hDeg =
                    (float) Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, sy))));
            if (GALNEFEN$SUN_COLOR_HOLD) {
                hDeg = Math.max(hDeg, 0f);
            }
            // This is the Kasten-Young air mass, using the elevation angle hDeg in degrees. The
            // 0.1 floor keeps the power finite when the sun is below -6.07995 degrees. At the
            // zenith the result is about 1.
            float airMass = 1f / (float) (Math.max(sy, 0.0)
                    + 0.50572 * Math.pow(Math.max(hDeg + 6.07995, 0.1), -1.6364));
            airMass = Math.min(airMass, SUN_MAX_AIR_MASS);
            final float tR = (float) Math.exp(-RAYLEIGH_R * airMass);
            final float tG = (float) Math.exp(-RAYLEIGH_G * airMass);
            final float tB = (float) Math.exp(-RAYLEIGH_B * airMass);
            // Dividing by the largest channel keeps only the colour, with its brightest channel at
            // 1. The strength of the sun is carried separately in sunIntensity.
            final float tMax = Math.max(tR, Math.max(tG, tB));
            frame.sunRadiance.set(tR / tMax, tG / tMax, tB / tMax);
            final float twilight = smoothstep(-0.1f, 0.03f, sy);
            frame.sunIntensity = (1.2f + 2.2f * elevation) * twilight;
            // Rain and thunder dim the direct sun.
            frame.sunIntensity *= (1f - 0.65f * frame.rain - 0.15f * frame.thunder);
            frame.sunIsKey = twilight > 0.12f;
            // The sun's sky glow can reach lower than the key light.
            final float skyLow = Math.min(GalneFenPipelines.tuneHost("skySunLow", -0.2f), 0.02f);
            final float skyTwilight = Math.max(smoothstep(skyLow, 0.03f, sy), twilight);
            frame.skySunIntensity =
                    (1.2f + 2.2f * elevation) * skyTwilight * (1f - 0.65f * frame.rain - 0.15f * frame.thunder);
            // Fade around the sun/moon key switch; a width of 0 disables it.
            final float w = GalneFenPipelines.tuneHost("keyFadeWidth", 0.03f);
            // keyFade is 0 exactly at the switch height and reaches 1 once sy is w away from it,
            // on either side.
            frame.keyFade = w > 0f ? smoothstep(0f, w, Math.abs(sy - GALNEFEN$SY_KEY_SWITCH)) : 1f;
            if (GALNEFEN$MOON_LIGHT) {
                // Moonlight by phase above a tunable new-moon floor, by moon height, and dimmed by weather.
                final float newLight =
                        Math.clamp(GalneFenPipelines.tuneHost("moonNewLight", 0.35f), 0f, 1f);
                // The phase index is mapped onto a cosine: index 0 gives 1, and index 4 gives 0.
                final float lit = 0.5f * (1f + (float) Math.cos(2.0 * Math.PI * frame.moonPhase / 8.0));
                frame.moonLight = smoothstep(0f, 0.1f, frame.moonDirection.y) * (newLight + (1f - newLight) * lit)
                        * (1f - 0.65f * frame.rain - 0.15f * frame.thunder);
            } else {
                frame.moonLight = 1f;
            }
            final float dusk = smoothstep(-0.35f, -0.05f, sy);
            // Night sky ambient is kept brighter for visibility.
            final float nightScale = 0.4f + 0.6f * dusk;
            float ar = 0.1f * nightScale + 0.2f * elevation;
            float ag = 0.14f * nightScale + 0.26f * elevation;
            float ab = 0.2f * nightScale + 0.34f * elevation;

            // Near the horizon, tint the fill toward the sun's colour, fading out by midday.
            final float warmth = (1f - smoothstep(0f, 0.55f, elevation)) * smoothstep(-0.25f, 0f, sy);
            if (warmth > 0f) {
                final float lum = 0.2126f * ar + 0.7152f * ag + 0.0722f * ab;
                final float sr = frame.sunRadiance.x;
                final float sg = frame.sunRadiance.y;
                final float sb = frame.sunRadiance.z;
                final float sLum = Math.max(0.2126f * sr + 0.7152f * sg + 0.0722f * sb, 1e-4f);
                final float k = warmth * SKY_WARMTH;
                ar = ar * (1f - k) + sr / sLum * lum * k;
                ag = ag * (1f - k) + sg / sLum * lum * k;
                ab = ab * (1f - k) + sb / sLum * lum * k;
            }

            // Weather dims the sky: desaturate toward luminance and pull every channel
            // down, so an overcast day darkens instead of merely whitening.
            final float grey = 0.55f * frame.rain + 0.2f * frame.thunder;
            final float lum = 0.2126f * ar + 0.7152f * ag + 0.0722f * ab;
            final float dim = 1f - 0.3f * frame.rain - 0.25f * frame.thunder;
            ar = (ar * (1f - grey) + lum * grey) * dim;
            ag = (ag * (1f - grey) + lum * grey) * dim;
            ab = (ab * (1f - grey) + lum * grey) * dim;

            boolean strike = false;
            // Bolt ids are only compared within one level. A new level resets the newest id to
            // MIN_VALUE, so bolts left over from the old level's numbering do not hide new
            // strikes.
            if (boltLevel.get() != level) {
                boltLevel = new WeakReference<>(level);
                maxBoltId = Integer.MIN_VALUE;
            }
            if (LIGHTNING_SKY_FLASH) {
                // The level's own sky flash timer.
                strike = ((ClientLevelFlashAccessor) level).galnefen$skyFlashTime() > 0;
            } else {
                final List<LightningBolt> bolts = level.getEntitiesOfClass(
                        LightningBolt.class,
                        new AABB(pos.x - 256, pos.y - 256, pos.z - 256,
                                pos.x + 256, pos.y + 256, pos.z + 256));
                for (final LightningBolt bolt : bolts) {
                    if (bolt.getId() > maxBoltId) {
                        // A bolt with a newer id is a new strike.
                        maxBoltId = bolt.getId();
                        strike = true;
                    }
                }
            }
            // The flash decays over about 0.15 s.
            final float dt = Math.min(Math.max(frame.frameSeconds, 0.001f), 0.5f);
            // The flash decays before a new strike is applied, so a strike on this frame always
            // shows at full strength 1. At 1 the ambient is multiplied by 6.
            lightningFlash *= (float) Math.exp(-dt / 0.15f);
            // Respects the hide-lightning-flash option unless overridden.
            if (strike && (IGNORE_HIDE_LIGHTNING || !mc.options.hideLightningFlash().get())) {
                lightningFlash = 1f;
            }
            final float f = 1f + 5f * lightningFlash;
            ar *= f;
            ag *= f;
            ab *= f;

            if (GALNEFEN$DIM_SUN && frame.dimensionId > 1.5f) {
                // No sun, moon or sky ambient outside the overworld.
                frame.sunIntensity = 0f;
                frame.skySunIntensity = 0f;
                frame.moonLight = 0f;
                ar = 0f;
                ag = 0f;
                ab = 0f;
                if (frame.dimensionId > 2.5f) {
                    // In the End, light from the lightmap's sky light colour, weighted by its sky factor.
                    final LightmapRenderState lm =
                            mc.gameRenderer.gameRenderState().lightmapRenderState;
                    final float f1 = lm.skyFactor
                            * Math.max(
                                    GalneFenPipelines.tuneHost("endFlashLight", 1f), 0f);
                    if (f1 > 0f && lm.skyLightColor != null) {
                        final float r = (float) Math.pow(Math.max(lm.skyLightColor.x(), 0f), 2.2);
                        final float g = (float) Math.pow(Math.max(lm.skyLightColor.y(), 0f), 2.2);
                        final float b = (float) Math.pow(Math.max(lm.skyLightColor.z(), 0f), 2.2);
                        final float l = Math.max(0.2126f * r + 0.7152f * g + 0.0722f * b, 1e-4f);
                        // Normalised to the noon ambient luminance.
                        final float k = f1 * GALNEFEN$NOON_AMBIENT_LUM / l;
                        ar = r * k;
                        ag = g * k;
                        ab = b * k;
                    }
                }
            }
            frame.skyAmbient.set(ar, ag, ab);

            // Near-eye weather: fills frame.wxEye.
            galnefen$wxEye(frame, level, cameraState);
            // Fog density rises with rain.
            frame.fogDensity = 0.0005f + 0.0018f
                    * (GALNEFEN$RAIN_FOG ? frame.wxEye[1] : frame.rain);
            if (GALNEFEN$FOG_SLIDER_DENSITY) {
                final float opacity = GalneFenPipelines.tuneHost("fogOpacity", 0.1f);
                frame.fogDensity *= Math.max(opacity, 0f) / 0.1f;
            }
            frame.turbidity = 2f + 4f * frame.rain;

            galnefen$nightSkyAndFog(frame, mc, level, cameraState);
        }

        // The cascades use at most 220 blocks even when the far plane reaches further for LOD.
        final float shadowFar = Math.min(frame.farPlane, 220f);
        // Radius where vanilla terrain ends, for the LOD fade; 0 when LOD is off.
        frame.vanillaRadiusBlocks = LodRenderer.enabled() ? LodRenderer.vanillaRadiusBlocks() : 0f;
        // Refit the shadow cascades to the camera frustum out to at most 220 blocks.
        final Vector3f keyDir = frame.sunIsKey ? frame.sunDirection : frame.moonDirection;
        galnefen$cascadeEye.set(FarOrigin.relX(frame.eyeX), (float) frame.eyeY, FarOrigin.relZ(frame.eyeZ));
        SHADOW_CASCADES.update(FrameCapture.projectionUnjittered(new Matrix4f()), frame.view, keyDir,
                galnefen$cascadeEye, frame.nearPlane, shadowFar);
        for (int i = 0; i < 4; i++) {
            frame.shadow[i].set(SHADOW_CASCADES.matrices[i]);
            frame.cascadeSplits[i] = SHADOW_CASCADES.splits[i];
            frame.shadowTexelWorldSize[i] = SHADOW_CASCADES.texelWorldSize[i];
        }
        // Underwater when a water column sits above the eye.
        final float rise = submergedRise(mc.level, cameraState.pos);
        // Underwater is computed only after the level block has run. The wxEye and sky steps above
        // therefore see the previous frame's value. galnefen$mediumAndEffects, which runs
        // next, depends on the value set here.
        frame.underwater = rise > 0f;
        frame.waterCeilingRise = rise;

        galnefen$mediumAndEffects(frame, mc, cameraState, deltaTracker);

        // Biome temperature eases toward 0 in snowy biomes and 0.7 elsewhere.
        float snowTarget = 0.7f;
        if (FORCE_SNOW) {
            snowTarget = 0f;
        } else if (mc.level != null) {
            final BlockPos camPos =
                    BlockPos.containing(cameraState.pos.x, cameraState.pos.y, cameraState.pos.z);
            final Biome.Precipitation precip =
                    mc.level
                            .getBiome(camPos)
                            .value()
                            .getPrecipitationAt(camPos, mc.level.getSeaLevel());
            if (precip == Biome.Precipitation.SNOW) {
                snowTarget = 0f;
            }
        }
        final float snowEase = Math.clamp(frame.frameSeconds * 2f, 0f, 1f);
        // snowEase is a linear blend of frameSeconds * 2, clamped to 1. At 60 fps about 3 % of the
        // gap closes each frame. A stall of 0.5 s or more snaps straight to the target.
        frame.biomeTemperature += (snowTarget - frame.biomeTemperature) * snowEase;

        // Snow line: the lowest Y at which the camera column's biome snows, recomputed when the column changes.
        if (mc.level != null) {
            final int bx = Mth.floor(cameraState.pos.x);
            final int bz = Mth.floor(cameraState.pos.z);
            if (FORCE_SNOW) {
                // With forced snow the snow line is the bottom of the world, so every height
                // counts as snowy.
                snowLineTarget = mc.level.getMinY();
            } else if (bx != snowLineX || bz != snowLineZ) {
                snowLineX = bx;
                snowLineZ = bz;
                snowLineTarget = findSnowLine(mc.level, bx, bz);
            }
            // First frame snaps; later frames ease.
            if (!snowLineValid) {
                snowLine = snowLineTarget;
                snowLineValid = true;
            }
            snowLine += (snowLineTarget - snowLine) * snowEase;
            frame.climateParams[0] = snowLine;
            frame.climateParams[1] = 1f;
            CemRuntime.beginFrame(frame.frameDelta);
            // Custom sky layers, updated once per frame with the celestial angle derived from the clock.
            final long dt = mc.level.getOverworldClockTime();
            // The 0.25 offset and the cosine term bend a linear day into a celestial angle. For
            // example, a time of 0 gives d = 0.75, e of about 0.854, and an angle of about 0.785 *
            // 2pi.
            double d = ((dt % 24000L) / 24000.0) - 0.25;
            d -= Math.floor(d);
            final double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
            final float celestial = (float) (((d * 2.0 + e) / 3.0) * Math.PI * 2.0);
            CustomSky.update(
                    dt, celestial, frame.rain, frame.thunder, frame.skyLayer, frame.skyLayerAxis,
                    mc.level.getBiome(BlockPos.containing(cameraState.pos)),
                    cameraState.pos.y);
            // Layer count only when the custom sky can render in the overworld.
            final boolean skyCarrier = frame.dimensionId < 1.5f
                    && CustomSky.view() != null
                    && PipelineStatus.usable(GalneFenPipelines.CUSTOM_SKY);
            frame.climateParams[2] = skyCarrier
                    ? (float) CustomSky.activeCount() : 0f;
            frame.climateParams[3] = CustomSky.atlasRows();
        } else {
            // No level: the snow line is recomputed from scratch in the next one.
            frame.climateParams[1] = 0f;
            snowLineValid = false;
        }

        final NacreRenderer vr = GalneFenClient.renderer();
        if (vr != null) {
            // The history is reset after the dimension and level checks have run. Those checks can
            // set the flag later in this method than the distance test.
            if (cameraDiscontinuity || galnefen$clockJump) {
                // A camera cut or clock jump invalidates the temporal history.
                vr.resetTemporalHistory();
            }
            vr.updateRipple(mc.level, cameraState.pos.x, cameraState.pos.z,
                    frame.frameSeconds, mc.level == null ? 0L : mc.level.getGameTime());
            vr.updateRtState();
            vr.updateBlockLight(mc.level, cameraState.pos.x, cameraState.pos.y, cameraState.pos.z,
                    mc.level == null ? 0L : mc.level.getGameTime());
        }

        // Eased sky light at the eye, 0 to 1.
        if (level != null) {
            final float skyTarget = level.getBrightness(LightLayer.SKY, cameraState.blockPos) / 15f;
            if (SNAP_WETNESS || cameraDiscontinuity) {
                eyeSkyEased = skyTarget;
            } else {
                final float k = 1f - (float) Math.exp(-frame.frameSeconds / Math.max(EYE_SKY_SECONDS, 0.001f));
                eyeSkyEased += (skyTarget - eyeSkyEased) * k;
            }
            frame.eyeBrightness = eyeSkyEased;
        }

        // The exposure is a fixed value and is written every frame.
        frame.exposure = 0.85f;
    }

    /** Snow-line cache, keyed by the camera block column. */
    @Unique
    private static int snowLineX = Integer.MIN_VALUE;
    @Unique
    private static int snowLineZ = Integer.MIN_VALUE;
    @Unique
    private static float snowLineTarget = 1000f;
    @Unique
    private static float snowLine = 1000f;
    @Unique
    private static boolean snowLineValid = false;

    /**
     * Binary search for the lowest Y at which the biome snows in this column. Returns 1000 when the top of the
     * search range does not snow, and the minimum Y when the bottom already snows.
     */
    @Unique
    private static float findSnowLine(final Level level, final int x, final int z) {
        int lo = level.getMinY();
        // The search runs 64 blocks above the build height, since getPrecipitationAt depends on
        // height. If even that top does not snow, 1000 marks no snow line.
        int hi = level.getMaxY() + 64;
        final int sea = level.getSeaLevel();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final IntPredicate snows = y -> {
            pos.set(x, y, z);
            return level.getBiome(pos).value().getPrecipitationAt(pos, sea)
                    == Biome.Precipitation.SNOW;
        };
        if (!snows.test(hi)) {
            return 1000f;
        }
        // If the bottom already snows, it is returned directly. The search loop keeps lo
        // non-snowing and hi snowing, so the answer is hi.
        if (snows.test(lo)) {
            return lo;
        }
        while (hi - lo > 1) {
            // The unsigned shift gives a midpoint without overflow. It is exact here because lo +
            // hi stays within the int range for world heights.
            final int mid = (lo + hi) >>> 1;
            if (snows.test(mid)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /** {@code -Dgalnefen.forceSnow=true} forces a snowy climate everywhere. */
    private static final boolean FORCE_SNOW =
            Boolean.getBoolean("galnefen.forceSnow");

    private static float smoothstep(final float e0, final float e1, final float x) {
        // This is the cubic Hermite smoothstep. The edges must differ, or the division by zero
        // gives NaN, and the clamp does not catch NaN.
        final float t = Math.clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void galnefen$submitLocalPlayer(final PoseStack poseStack,
            final LevelRenderState state, final SubmitNodeCollector collector, final CallbackInfo ci) {
        if (GalneFenClient.isActive()) {
            final Minecraft mc = Minecraft.getInstance();
            PlayerShadow.submit(mc, mc.getDeltaTracker(), state.cameraRenderState, null);
        }
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;compileSections(Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"))
    private void galnefen$endFrame(final GraphicsResourceAllocator resourceAllocator,
            final boolean renderOutline, final CameraRenderState cameraState, final GpuBufferSlice terrainFog,
            final Vector4f fogColor, final boolean shouldRenderSky, final boolean galnefen$lastArg,
            final CallbackInfo ci) {
        // The result is not used.
        Minecraft.getInstance().getDeltaTracker();
        final Matrix4fc modelViewMatrix = cameraState.viewRotationMatrix;
        NacreRenderer.traceOrder("LevelRenderer.render RETURN (composite)");
        if (!GalneFenClient.isActive()) {
            // A pack that stopped during this frame gives the main target its full size back.
            RenderScale.restore(Minecraft.getInstance().gameRenderer.mainRenderTarget());
            return;
        }
        EntityDraws.endFrame();
        EntityReflection.endFrame();
        final NacreRenderer renderer = GalneFenClient.renderer();
        if (renderer == null) {
            PlayerShadow.endFrame();
            return;
        }
        try {
            final Minecraft mc = Minecraft.getInstance();
            final RenderTarget main = mc.gameRenderer.mainRenderTarget();
            final GpuTexture color = main.getColorTexture();
            final GpuTextureView colorView = main.getColorTextureView();
            final GpuTextureView depthView = main.getDepthTextureView();
            // Missing main targets skip the post chain for this frame, but the span timer is still
            // left running.
            if (color == null || colorView == null || depthView == null) {
                return;
            }
            // With a valid GBuffer shade the hybrid path; otherwise post-process over the vanilla image.
            if (renderer.gbufferValid()) {
                renderer.renderHybrid(color, colorView, depthView, main.width, main.height);
            } else {
                renderer.renderPostOverVanilla(color, colorView, depthView, main.width, main.height);
            }
            renderer.endFrameSpan();
            // CPU time of the whole level render span.
            if (galnefen$levelStartNs != 0L) {
                renderer.timer().addCpu("lv-total", System.nanoTime() - galnefen$levelStartNs);
                galnefen$levelStartNs = 0L;
            }
        } catch (final RuntimeException | LinkageError e) {
            GalneFenClient.disableAfterFailure("post chain threw during rendering", e);
        }
        // The world is built: the low-res frame is upscaled into the full-size main target.
        RenderScale.endWorld(Minecraft.getInstance().gameRenderer.mainRenderTarget());
        // The player shadow always ends its frame, whether the post chain failed or was skipped.
        PlayerShadow.endFrame();
        if (Autopilot.enabled()) {
            Autopilot.captureIfPending(Minecraft.getInstance());
        }
    }
}

/*
 * Builds a 192-by-192 grid of 2 m cells around the camera that tells the water shaders about the
 * nearby water, and uploads it as one RGBA32F texture. Each idle update decides whether to
 * rebuild, based on how far the camera is from the centre, a change of level, world changes and
 * elapsed ticks. A rebuild first walks the client level in 16 row strips, one per frame, filling
 * the per-cell arrays. Cells the previous walk already covered can be copied from the prev*
 * snapshots instead. Then come ten sweep passes: directional fetch, plunge splat, mouth current
 * and head boost. These run one per frame, or all at once on a worker job that the render thread
 * later joins. The result is packed into a direct buffer laid out as a header row followed by
 * three planes. That buffer is written to the texture at once, or later through flushUpload when
 * the caller asked for the upload to be deferred.
 */
package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.Diag;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.uniform.FarOrigin;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Future;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wind-fetch map for the water shaders.
 *
 * <p>An NxN grid of CELL-metre cells around the camera. For every water cell it stores how far
 * the wind has blown over unbroken water, along the fixed wind angle and as the maximum over
 * eight headings, together with bed depth, current, surface height, falling water and its
 * plunge splat. The grid is walked over several frames and uploaded as one RGBA32F texture.
 */
public final class WaterFetchMap implements AutoCloseable {
  /**
   * The arena spans N * CELL = 384 blocks per side, and the build corner is placed so that the
   * camera sits at its centre.
   */
  public static final int N = 192;               // map resolution per side
  public static final float CELL = 2.0f;         // metres per cell
  // The fetch of an unloaded cell or of a ray that leaves the arena; also the cap of every fetch.
  public static final float UNKNOWN = 4096.0f;
  /**
   * In radians: directional uses the cosine for the X step and the sine for the Z step, so a
   * positive angle turns from +X toward +Z.
   */
  public static final float WIND_ANGLE = 0.62f;
  /**
   * It is compared against the distance from the camera block to originX + N * CELL / 2, the
   * centre of the published arena, separately on each axis.
   */
  public static final int RECENTRE = 48;         // blocks the camera may move off the arena centre before a rebuild

  private static final int REBUILD_TICKS = 100;  // rebuild cadence while the world changes inside the arena
  private static final int IDLE_REBUILD_TICKS = 1200; // rebuild cadence regardless of changes

  /**
   * Long.MIN_VALUE cannot equal a real count, so the first idle check sees a change.
   */
  private long builtAtChange = Long.MIN_VALUE;   // WorldChanges.count the map was built against
  /**
   * It is asked whether changes since builtAtChange touch the published arena's block box, from
   * originX, originZ to the far corner 383 blocks on.
   */
  private final WorldChanges.Gate changeGate = new WorldChanges.Gate();
  /**
   * Snapshots of every per-cell field as the last completed walk left them, indexed the same way.
   * A later walk at a shifted corner copies cell (i + reuseDi, j + reuseDj) from these instead of
   * probing the world again.
   */
  private final byte[] prevMask = new byte[N * N];
  private final float[] prevFall = new float[N * N];
  private final float[] prevFallBits = new float[N * N];
  private final float[] prevLandY = new float[N * N];
  private final float[] prevDepth = new float[N * N];
  private final float[] prevFlowX = new float[N * N];
  private final float[] prevFlowZ = new float[N * N];
  private final float[] prevSurfY = new float[N * N];
  private final float[] prevOpenTop = new float[N * N];
  /**
   * Set when the last mask strip finishes, and cleared at every build start, on a level change,
   * and after five reusing builds in a row.
   */
  private boolean walkDone;
  private int walkX, walkZ; // corner of the last completed walk
  private long walkAtChange;
  private boolean reuse;
  /**
   * Shift in cells from the current build corner to the corner of the last walk, so that new cell
   * i sits at old cell i + reuseDi.
   */
  private int reuseDi, reuseDj;
  /**
   * reusedCells counts copied or verified cells in this build; reuseRun counts consecutive builds
   * that allowed reuse.
   */
  private int reusedCells, reuseRun;
  /**
   * The level the snapshots belong to, compared by identity against the ClientLevel passed in.
   */
  private @Nullable Object walkLevel;

  /**
   * Cell corners are even blocks, because every build corner is a multiple of CELL. So lx and lz
   * only take the values 0, 2, …, 14, and a cell looks at its own chunk plus the west or north
   * chunk when its offset is 0, or the east or south chunk when it is 14. That makes at most four
   * chunk lookups. With nothing dirty, every cell counts as clean.
   */
  private boolean cellDirty(int x, int z) {
    if (reuseDirty.isEmpty()) {
      return false;
    }
    int cx = x >> 4, cz = z >> 4;
    int lx = x & 15, lz = z & 15;
    // a cell on a chunk edge also depends on the neighbouring chunk
    int x0 = lx == 0 ? cx - 1 : cx, x1 = lx == 14 ? cx + 1 : cx;
    int z0 = lz == 0 ? cz - 1 : cz, z1 = lz == 14 ? cz + 1 : cz;
    for (int ncz = z0; ncz <= z1; ncz++) {
      for (int ncx = x0; ncx <= x1; ncx++) {
        if (reuseDirty.contains(ChunkPos.pack(ncx, ncz))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Chunk positions packed with ChunkPos.pack that changed since the previous build. The set is
   * replaced wholesale at each build start.
   */
  private LongOpenHashSet reuseDirty = new LongOpenHashSet();
  /**
   * When set, cells eligible for reuse are walked anyway and compared with the snapshot.
   * Mismatches are counted, and the first four of each build are logged.
   */
  private static final boolean REUSE_VERIFY = Boolean.getBoolean("galnefen.fetchReuseVerify");
  private int reuseMismatches;
  /**
   * 16 mask frames of N / MASK_FRAMES = 12 rows each. Sweep pass 0 is the wind angle, passes 1 to
   * 8 are the eight headings, and pass 9 does the plunge, mouth and head steps. A synchronous
   * build therefore takes at least 26 update calls.
   */
  private static final int MASK_FRAMES = 16, SWEEPS = 10;
  private static final int PLUNGE_RADIUS = 2;    // cells a falling column splats its plunge over
  public static final int OVERHANG_MAX = 4;

  /**
   * Each of these switches is on unless its system property is exactly "false".
   */
  static final boolean WALK_FROM_WATER = !"false".equals(System.getProperty("galnefen.fetch.walkFromWater"));
  static final boolean SOURCE_FALLS = !"false".equals(System.getProperty("galnefen.fetch.sourceFalls"));
  static final boolean LEVEL_RESTART = !"false".equals(System.getProperty("galnefen.fetch.levelRestart"));
  static final boolean MOUTH_FLOW_GATE = !"false".equals(System.getProperty("galnefen.fetch.mouthFlowGate"));
  // Water capped by ice is treated as land.
  static final boolean ICE_COVER = !"false".equals(System.getProperty("galnefen.fetch.iceCover"));

  /**
   * The three classes stored in mask. A single corner with no loaded chunk makes the whole cell
   * UNLOADED, even if an earlier corner already made it LAND.
   */
  private static final byte LAND = 0, WATER = 1, UNLOADED = 2;

  private final byte[] mask = new byte[N * N];
  private final float[] fetch = new float[N * N * 2]; // per cell: fetch along WIND_ANGLE, max fetch over the headings
  private final float[] tmp = new float[N * N];
  /**
   * Longest falling-water run in blocks among the cell's four corners, or 0 if none.
   */
  private final float[] fall = new float[N * N];
  /**
   * Copy of fall > 0 taken only when a map is published. fallingNear therefore answers for the
   * published map while fall is being rebuilt.
   */
  private final boolean[] fallSnap = new boolean[N * N];
  /**
   * The bits are ORed through an int cast and stored back as a float. Values up to 255 are held
   * exactly.
   */
  private final float[] fallBits = new float[N * N]; // bits 0-3: corner has falling water; bits 4-7: corner under ice
  /**
   * Strongest plunge splat reaching each cell. landYSplat and fallHSplat hold the landing Y and
   * fall length of the column that produced it.
   */
  private final float[] plunge = new float[N * N];
  /**
   * Bottom Y of the longest falling run found in the cell; on a tie, the later corner wins.
   */
  private final float[] landY = new float[N * N];
  private final float[] landYSplat = new float[N * N];
  /**
   * Mean column depth over the cell's water corners. It is 0 for a cell with no water corner and
   * DEEP for an unloaded one.
   */
  private final float[] depth = new float[N * N];
  /**
   * Mean horizontal fluid flow over the water corners. spreadMouthCurrent and accumulateHead later
   * modify it in place.
   */
  private final float[] flowX = new float[N * N];
  private final float[] flowZ = new float[N * N];
  private final float[] surfY = new float[N * N];       // mean water surface height, NO_SURFACE where none
  private final float[] openTop = new float[N * N];     // fraction of water corners open to the sky, -1 where none
  private static final boolean FETCH_RAIN = !"false".equals(System.getProperty("galnefen.fetch.rain"));
  /**
   * Falling-water head carried downstream by accumulateHead, capped at FLOW_HEAD_MAX.
   */
  private final float[] head = new float[N * N];
  private final float[] fallHSplat = new float[N * N];

  public static final float DEEP = 64.0f;        // depth published for unloaded cells
  /**
   * Example: water continuing 20 blocks below the surface block counts the first 8 one by one,
   * then probes 12, 16, 20 and 24 below and keeps the deepest probe still in water, 20.
   */
  private static final int DEPTH_FINE = 8;       // blocks probed one by one below the surface
  private static final int DEPTH_STEP = 4;
  private static final int DEPTH_MAX = 24;       // deepest coarse probe

  // header row + fetch rows, then the depth/flow plane, then the surface plane
  private static final int ROWS = N + 1 + N + N;
  /**
   * With ROWS = 577 the upload goes out in bands of 170, 170, 170 and 67 rows.
   */
  private static final int UPLOAD_BAND_ROWS = Math.max(1, 170);
  public static final float NO_SURFACE = -10_000.0f;
  /**
   * ROWS * N texels of four floats each, which is 1,772,544 bytes, in native byte order.
   */
  private final ByteBuffer upload = ByteBuffer.allocateDirect(ROWS * N * 16).order(ByteOrder.nativeOrder());
  private @Nullable GpuTexture texture;
  private @Nullable GpuTextureView view;

  /**
   * Integer.MIN_VALUE marks that no map has been published yet; fallingNear and the recentre test
   * check for it.
   */
  private int originX = Integer.MIN_VALUE; // corner of the published arena in world blocks
  private int originZ = Integer.MIN_VALUE;
  private int buildX, buildZ;       // corner of the map being drawn right now
  private int step = -1;            // -1 idle, 0..MASK_FRAMES-1 mask, then the sweeps, then upload
  private long lastBuildTick = Long.MIN_VALUE;
  private int fallingCells;
  private long buildNanos, buildMaxNanos;
  /**
   * Counts builds skipped because nothing changed; only every twelfth one is logged.
   */
  private int unchangedBuilds;
  private int builds;

  /** Wall time of the most recent update call, milliseconds. */
  public volatile double lastUpdateMs;
  /**
   * deferringUpload is true only during an update(..., true) call; uploadPending then holds a
   * packed map until flushUpload.
   */
  private boolean deferringUpload, uploadPending;
  /**
   * pendingHash is the inputHash of the walk just finished; publishedHash is the hash of the map
   * currently on the texture.
   */
  private long pendingHash;
  private long publishedHash;
  private boolean hasPublished;

  /** Number of cells with falling water in the published map. */
  public int fallingCells() {
    return fallingCells;
  }

  /**
   * Widens the world-space box by 3 cells on each side, clamps it to the grid and scans fallSnap.
   * Example: with originX = 100 and minX = 110, i0 = floor(10 / 2) - 3 = 2. The answer is false
   * before the first publish or when the published map has no falling cells.
   */
  public boolean fallingNear(double minX, double minZ, double maxX, double maxZ) {
    if (fallingCells == 0 || originX == Integer.MIN_VALUE) {
      return false;
    }
    final int r = 3; // margin in cells around the box
    int i0 = (int) Math.floor((minX - originX) / CELL) - r;
    int i1 = (int) Math.floor((maxX - originX) / CELL) + r;
    int j0 = (int) Math.floor((minZ - originZ) / CELL) - r;
    int j1 = (int) Math.floor((maxZ - originZ) / CELL) + r;
    for (int j = Math.max(j0, 0); j <= Math.min(j1, N - 1); j++) {
      for (int i = Math.max(i0, 0); i <= Math.min(i1, N - 1); i++) {
        if (fallSnap[j * N + i]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates the texture lazily, at N by ROWS texels. It is filled with neutral values so shaders
   * sampling it before the first map see UNKNOWN fetch, DEEP depth and NO_SURFACE.
   */
  public GpuTextureView view() {
    if (view == null) {
      texture = RenderSystem.getDevice().createTexture(
          () -> "galnefen/water_fetch", 5,
          GpuFormat.RGBA32_FLOAT, N, ROWS, 1, 1);
      view = RenderSystem.getDevice().createTextureView(texture);
      upload.clear();
      final float none = UNKNOWN;
      // The count (N + 1) * N covers the header row and the fetch plane together.
      for (int i = 0; i < (N + 1) * N; i++) {
        upload.putFloat(none).putFloat(none).putFloat(0.0f).putFloat(0.0f);
      }
      for (int i = 0; i < N * N; i++) {
        upload.putFloat(DEEP).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
      }
      final float none2 = NO_SURFACE;
      for (int i = 0; i < N * N; i++) {
        upload.putFloat(none2).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
      }
      // zero the header's resolution texel until the first map lands
      upload.putFloat(48, 0.0f);
      // flip sets the limit to the bytes written and the position back to 0, so the write sees all
      // ROWS * N texels.
      upload.flip();
      RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, upload, 0, 0, 0, 0, N, ROWS);
    }
    return view;
  }

  /**
   * Not in a command, so a finished map is written to the texture straight away.
   */
  public void update(ClientLevel cl, double camX, double camZ, long tick) {
    update(cl, camX, camZ, tick, false);
  }

  /**
   * inCommand makes uploadMap only mark uploadPending; the caller must then call flushUpload. The
   * finally block resets the flag and records the wall time even if the build throws.
   */
  public void update(ClientLevel cl, double camX, double camZ, long tick, boolean inCommand) {
    long t0 = System.nanoTime();
    deferringUpload = inCommand;
    try {
      updateTimed(cl, camX, camZ, tick);
    } finally {
      deferringUpload = false;
      lastUpdateMs = (System.nanoTime() - t0) / 1_000_000.0;
    }
  }

  public boolean uploadPending() {
    return uploadPending;
  }

  /** Writes the map the last build already packed, if its upload was deferred. */
  public void flushUpload() {
    if (!uploadPending) {
      return;
    }
    uploadPending = false;
    writeUpload();
  }

  /**
   * A step machine: -1 is idle, 0 to 15 are mask strips, 16 to 25 are sweep passes, and reaching
   * 26 publishes. Only the idle branch decides whether to start a build.
   */
  private void updateTimed(ClientLevel cl, double camX, double camZ, long tick) {
    int px = (int) Math.floor(camX), pz = (int) Math.floor(camZ);

    if (step < 0) {
      // Example: with originX = 0 the centre is at 192. A camera at px = 241 is 49 blocks off,
      // which is more than 48, so a rebuild starts.
      boolean farFromCentre = originX == Integer.MIN_VALUE
          || Math.abs(px - (originX + N * CELL / 2.0)) > RECENTRE
          || Math.abs(pz - (originZ + N * CELL / 2.0)) > RECENTRE;
      long elapsed = tick - lastBuildTick;
      // a new level, or time running backwards, always restarts the map
      if (LEVEL_RESTART && (walkLevel != cl || elapsed < 0)) {
        // Forcing the far-from-centre path also skips the cadence test, so the build starts on
        // this call.
        farFromCentre = true;
      }
      // Before the first publish, any change to WorldChanges.count counts; afterwards, only
      // changes the gate reports inside the published arena count.
      final boolean geometryChanged = originX == Integer.MIN_VALUE
          ? WorldChanges.count != builtAtChange
          : changeGate.changed(builtAtChange,
              originX, originZ, originX + N * (int) CELL - 1, originZ + N * (int) CELL - 1, 1);
      // A build starts when the camera is off centre, when more than 100 ticks have passed and the
      // geometry changed, or when more than 1200 ticks have passed at all.
      if (!farFromCentre &&
          !(elapsed > REBUILD_TICKS && geometryChanged) && !(elapsed > IDLE_REBUILD_TICKS)
      ) {
        return;
      }
      // Snapped to the cell lattice.
      buildX = Math.floorDiv(px - N * (int) CELL / 2, (int) CELL) * (int) CELL;
      // Example on X: px = 1000 gives floorDiv(808, 2) * 2 = 808, and px = 1001 also gives 808, so
      // the arena runs from 808 to 1191 with the camera in the middle.
      buildZ = Math.floorDiv(pz - N * (int) CELL / 2, (int) CELL) * (int) CELL;
      step = 0;
      lastBuildTick = tick;
      builtAtChange = WorldChanges.count;
      // The dirty chunk set is taken at build start, and the overflow flag is cleared here so the
      // next build only sees overflow reported after this point.
      LongOpenHashSet newDirty = WorldChanges.takeDirtyChunks();
      final boolean dirtyOverflow = WorldChanges.dirtyOverflow;
      WorldChanges.dirtyOverflow = false;
      // Snapshots from another level are never reused.
      if (walkLevel != cl) {
        walkDone = false;
        walkLevel = cl;
      }
      // after a run of reusing builds, walk every cell again
      if (reuseRun >= 5) {
        // Every sixth build in a row walks the whole grid again.
        walkDone = false;
      }
      // Reuse needs a finished walk, no dirty overflow, no more than 1200 ticks since the last
      // build, and a corner shift under 384 blocks on each axis, which is the only case where the
      // grids overlap. Example: walk at 808, build at 856, so reuseDi = 24 and new cells with i >=
      // 168 have no source and are walked.
      reuse = walkDone && !dirtyOverflow
          && elapsed <= IDLE_REBUILD_TICKS
          && Math.abs(buildX - walkX) < N * CELL
          && Math.abs(buildZ - walkZ) < N * CELL;
      reuseDirty = newDirty;
      reusedCells = reuseMismatches = 0;
      reuseRun = reuse ? reuseRun + 1 : 0;
      if (reuse) {
        // The division is exact because both corners are multiples of CELL.
        reuseDi = (buildX - walkX) / (int) CELL; reuseDj = (buildZ - walkZ) / (int) CELL;
      }
      // Cleared until the last strip of this walk finishes, so the prev* arrays are never used for
      // a reuse while they are half overwritten.
      walkDone = false;
      buildNanos = buildMaxNanos = 0;
      maskRow = stripSplits = 0;
      // These three are combined with max, OR or a conditional write during the walk, so they must
      // start at zero; the other fields are assigned for every cell.
      Arrays.fill(fall, 0.0f);
      Arrays.fill(fallBits, 0.0f);
      Arrays.fill(landY, 0.0f);
    }

    long t0 = System.nanoTime();
    if (step < MASK_FRAMES) {
      if (STRIP_BUDGET_NS <= 0) {
        maskStrip(cl, step);
      } else {
        // the same rows as MASK_FRAMES strips, run to a wall-clock deadline; an unfinished
        // strip continues next frame
        final int rowsPerStrip = N / MASK_FRAMES;
        final int stripEnd = Math.min(N, (step + 1) * rowsPerStrip);
        maskRow = maskRows(cl, Math.max(maskRow, step * rowsPerStrip), stripEnd,
            t0 + STRIP_BUDGET_NS);
        // The strip did not finish before the deadline: the frame time is counted, step stays
        // where it is, and the same strip continues next frame.
        if (maskRow < stripEnd) {
          final long spent = System.nanoTime() - t0;
          buildNanos += spent;
          buildMaxNanos = Math.max(buildMaxNanos, spent);
          stripSplits++;
          return;
        }
      }
      // The walk is complete, so its corner and every per-cell field are snapshotted for the next
      // build's reuse.
      if (step == MASK_FRAMES - 1) {
        walkDone = true;
        walkX = buildX; walkZ = buildZ; walkAtChange = builtAtChange;
        if (REUSE_VERIFY && reuse) {
          GalneFenClient.LOG.info(
              "water fetch map: reuse verify {} cells, {} mismatches", reusedCells, reuseMismatches);
        }
        System.arraycopy(mask, 0, prevMask, 0, N * N);
        System.arraycopy(fall, 0, prevFall, 0, N * N);
        System.arraycopy(fallBits, 0, prevFallBits, 0, N * N);
        System.arraycopy(landY, 0, prevLandY, 0, N * N);
        System.arraycopy(depth, 0, prevDepth, 0, N * N);
        System.arraycopy(flowX, 0, prevFlowX, 0, N * N);
        System.arraycopy(flowZ, 0, prevFlowZ, 0, N * N);
        System.arraycopy(surfY, 0, prevSurfY, 0, N * N);
        System.arraycopy(openTop, 0, prevOpenTop, 0, N * N);
        // Hashed before the sweeps, because the sweeps modify flowX and flowZ in place.
        pendingHash = inputHash();

        // Same inputs at the same corner as the published map: nothing to sweep or upload.
        if (hasPublished && pendingHash == publishedHash
            && buildX == originX && buildZ == originZ) {
          // Same hash at the same corner: the build ends here without sweeping or uploading, and
          // the published map and origin stay as they are.
          final long spent = System.nanoTime() - t0;
          buildNanos += spent; buildMaxNanos = Math.max(buildMaxNanos, spent);
          step = -1;
          if (unchangedBuilds++ % 12 == 0 && Diag.on()) {
            GalneFenClient.LOG.info(
                "water fetch map: unchanged; {} ms CPU over {} frames, worst frame {} ms",
                String.format(Locale.ROOT, "%.2f", buildNanos * 1e-6), MASK_FRAMES,
                String.format(Locale.ROOT, "%.2f", buildMaxNanos * 1e-6));
          }
          return;
        }

        if (SWEEP_ASYNC) {
          // captured on the render thread
          final float swellGain = GalneFenPipelines.tuneHost("waterFlowHead", FLOW_HEAD_GAIN);
          if (asyncUpload == null) {
            asyncUpload = ByteBuffer.allocateDirect(ROWS * N * 16).order(ByteOrder.nativeOrder());
          }
          // The corner is captured as values so that the packed header matches this build.
          final int jbx = buildX, jbz = buildZ;
          sweepDone = false;
          sweepHeld = 0;
          // From here the sweep branch below is skipped while sweepJob is set, so steps 16 to 25
          // only count frames. updateTimed does not touch the per-cell arrays until the job is
          // joined.
          sweepJob = GridWorker.submit(() -> sweepAndPack(swellGain, jbx, jbz));
        }
      }
    } else if (sweepJob == null) {
      // Pass 0 writes the wind-angle fetch and zeroes the maximum slot. Passes 1 to 8 fold in
      // headings 0, 45, …, 315 degrees. Pass 9 runs the plunge, mouth current and head steps, in
      // that order.
      int pass = step - MASK_FRAMES;
      if (pass == 0) {
        directional(WIND_ANGLE, tmp);
        for (int i = 0; i < N * N; i++) {
          fetch[i * 2] = tmp[i]; fetch[i * 2 + 1] = 0.0f;
        }
      } else if (pass <= SWEEPS - 2) {
        directional((float) ((pass - 1) * Math.PI / 4), tmp);
        for (int i = 0; i < N * N; i++) {
          fetch[i * 2 + 1] = Math.max(fetch[i * 2 + 1], tmp[i]);
        }
      } else {
        splatPlunge();
        spreadMouthCurrent();
        accumulateHead(GalneFenPipelines.tuneHost("waterFlowHead", FLOW_HEAD_GAIN));
      }
    }

    final long spent = System.nanoTime() - t0;
    buildNanos += spent;
    buildMaxNanos = Math.max(buildMaxNanos, spent);

    ++step;

    if (step < MASK_FRAMES + SWEEPS) {
      return;
    }

    if (sweepJob != null) {
      // wait for the worker a limited number of frames before joining it
      if (!sweepJob.isDone() && sweepHeld < SWEEP_HOLD_MAX) {
        ++sweepHeld;
        --step;
        return;
      }
      boolean joined = GridWorker.join(sweepJob, "water fetch map");
      sweepJob = null;
      // a job that failed produced no map: drop the build
      if (!joined || !sweepDone) {
        // A failed or unfinished job leaves the previous map, origin and hash published.
        step = -1;
        return;
      }
    }
    // originX and originZ must be set before uploadMap, because pack on the synchronous path and
    // rainPlaneB both read the published origin.
    step = -1;
    originX = buildX;
    originZ = buildZ;
    uploadMap();
    publishedHash = pendingHash;
    hasPublished = true;
  }

  /** FNV-style hash over every per-cell input the sweeps consume. */
  private long inputHash() {
    // The FNV-1a 64-bit offset basis and prime. Each cell's nine fields are first folded into one
    // long with a factor of 31. Raw float bits are compared, so 0.0 and -0.0 hash differently.
    long h = 0xcbf29ce484222325L;
    for (int i = 0; i < N * N; i++) {
      h = (h ^ (((((((((long) mask[i] * 31 + Float.floatToRawIntBits(fall[i])) * 31
          + Float.floatToRawIntBits(fallBits[i])) * 31 + Float.floatToRawIntBits(landY[i])) * 31
          + Float.floatToRawIntBits(depth[i])) * 31 + Float.floatToRawIntBits(flowX[i])) * 31
          + Float.floatToRawIntBits(flowZ[i])) * 31 + Float.floatToRawIntBits(surfY[i])) * 31
          + Float.floatToRawIntBits(openTop[i]))) * 0x100000001b3L;
    }
    return h;
  }

  // Wall-clock budget for the mask walk per frame; zero or less walks whole strips.
  private static final long STRIP_BUDGET_NS = (long) (budgetMs(
      "galnefen.fetch.stripBudgetMs", 3.0) * 1_000_000.0);
  /**
   * maskRow is the next row of a strip cut short by the deadline; stripSplits counts such frames
   * and is added to the frame count in the build log.
   */
  private int maskRow, stripSplits;
  // How far the mouth current reaches, in cells.
  private static final int MOUTH_REACH = 4;

  /**
   * A missing, blank or unparsable property gives the fallback. A parsed value that is not finite
   * or not positive gives 0, which turns the deadline off. For example, "abc" gives 3.0 and "0"
   * gives 0.
   */
  private static double budgetMs(String property, double fallback) {
    String raw = System.getProperty(property);
    if (raw == null || raw.isBlank()) {
      return fallback;
    }
    try {
      double v = Double.parseDouble(raw.trim());
      return Double.isFinite(v) && v > 0.0 ? v : 0.0;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Walks rows frame * 12 up to the strip end with no deadline.
   */
  private void maskStrip(ClientLevel cl, int frame) {
    final int rowsPerStrip = N / MASK_FRAMES;
    int j0 = frame * rowsPerStrip, j1 = Math.min(N, j0 + rowsPerStrip);
    maskRows(cl, j0, j1, Long.MAX_VALUE);
  }

  /**
   * Returns the first row not yet walked, which is j1 when the whole range finished before the
   * deadline.
   */
  private int maskRows(ClientLevel cl, int j0, int j1, long deadline) {
    ClientChunkCache chunks = cl.getChunkSource();
    BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
    for (int j = j0; j < j1; j++) {
      // stops only between rows, and always finishes at least one
      if (j > j0 && deadline != Long.MAX_VALUE && System.nanoTime() > deadline) {
        // The deadline is checked only between rows and never before the first, so each call makes
        // progress.
        return j;
      }
      // Cell (i, j) covers a 2-by-2 block square starting at (wx, wz). Corner bit 0 adds 1 on X
      // and bit 1 adds 1 on Z.
      int wz = buildZ + (int) (j * CELL);
      for (int i = 0; i < N; i++) {
        int wx = buildX + (int) (i * CELL);
        // A loaded, clean cell the previous walk covered is copied instead of walked;
        // unloaded cells are never reused.
        int ni = -1;
        // The source cell must lie in the old grid, must not have been UNLOADED, must not sit in a
        // dirty chunk or next to one on its edge, and must be in a chunk loaded now.
        if (reuse) {
          final int si = i + reuseDi, sj = j + reuseDj;
          final boolean ok = si >= 0 && sj >= 0 && si < N && sj < N
              && prevMask[sj * N + si] != UNLOADED && !cellDirty(wx, wz)
              && chunks.hasChunk(wx >> 4, wz >> 4);
          if (ok && REUSE_VERIFY) {
            ni = sj * N + si; // recompute below and check instead of copying
          } else if (ok) {
            final int c = j * N + i, n = sj * N + si;
            mask[c] = prevMask[n]; fall[c] = prevFall[n];
            fallBits[c] = prevFallBits[n]; landY[c] = prevLandY[n];
            depth[c] = prevDepth[n];
            flowX[c] = prevFlowX[n]; flowZ[c] = prevFlowZ[n];
            surfY[c] = prevSurfY[n];
            openTop[c] = prevOpenTop[n];
            reusedCells++;
            continue;
          }
        }
        // The cell starts as WATER. Any corner without water, or capped by ice, makes it LAND, but
        // that corner is still sampled. A corner with no chunk makes it UNLOADED and stops the
        // corner loop.
        byte m = WATER;
        float depthSum = 0.0f;
        int samples = 0;
        int openSamples = 0;
        float hfx = 0.0f, hfz = 0.0f, hfy = 0.0f;
        for (int corner = 0; corner < 4; corner++) {
          int wx2 = wx + (corner & 1), wz2 = wz + (corner >> 1);
          if (!chunks.hasChunk(wx2 >> 4, wz2 >> 4)) {
            m = UNLOADED;
            break;
          }
          // The MOTION_BLOCKING heightmap gives the first Y above the highest blocking block, so
          // topY - 1 is the top block. open means that top block is water.
          int topY = cl.getHeight(Heightmap.Types.MOTION_BLOCKING, wx2, wz2);
          FluidState fluid = cl.getFluidState(mp.set(wx2, topY - 1, wz2));
          boolean open = fluid.is(FluidTags.WATER);
          // look a few blocks under the top block for water
          for (int probe = 0; probe < 4 && !fluid.is(FluidTags.WATER); probe++) {
            // If the top block is not water, up to four more blocks below it are tried.
            fluid = cl.getFluidState(mp.set(wx2, topY - 2 - probe, wz2));
          }
          if (!fluid.is(FluidTags.WATER)) {
            if (m == WATER) {
              m = LAND;
            }
          } else {
            // With WALK_FROM_WATER, depth, flow and falls are measured from the block where water
            // was found, not from the top block.
            final int wy = WALK_FROM_WATER ? mp.getY() : topY - 1;
            if (ICE_COVER && !open) {
              // The block directly above the found water is checked for any of the four ice
              // blocks; if it is one, bit 4 + corner is set and the cell counts as land.
              final BlockState cap = cl.getBlockState(mp.set(wx2, wy + 1, wz2));
              if (cap.is(Blocks.ICE) || cap.is(Blocks.FROSTED_ICE)
                  || cap.is(Blocks.PACKED_ICE) || cap.is(Blocks.BLUE_ICE)) {
                int idx = j * N + i;
                fallBits[idx] = (int) fallBits[idx] | (16 << corner);
                if (m == WATER) {
                  m = LAND;
                }
              }
              // mp was moved to read the cap, so it is put back on the water block before the flow
              // and height are read.
              mp.set(wx2, wy, wz2);
            }
            final Vec3 flow = fluid.getFlow(cl, mp);
            hfx += (float) flow.x;
            hfz += (float) flow.z;
            // The depth starts with the fluid height inside the surface block. Example: a height
            // of 0.9 with three water blocks below gives 3.9, while a coarse probe replaces the
            // total with the probe offset.
            float colDepth = fluid.getHeight(cl, mp);
            // Surface height is the block Y plus the fluid height.
            hfy += mp.getY() + colDepth;
            // Column depth: block by block for DEPTH_FINE blocks, then coarse probes.
            int below;
            for (below = 1; below <= DEPTH_FINE
                && cl.getFluidState(mp.set(wx2, wy - below, wz2)).is(FluidTags.WATER); below++) {
              colDepth += 1.0f;
            }
            // below ends at 9 only when all eight fine blocks were water, and only then do the
            // coarse probes run.
            if (below > DEPTH_FINE) {
              for (int probe = DEPTH_FINE + DEPTH_STEP; probe <= DEPTH_MAX
                  && cl.getFluidState(mp.set(wx2, wy - probe, wz2)).is(FluidTags.WATER); probe += DEPTH_STEP) {
                colDepth = probe;
              }
            }
            mp.set(wx2, wy, wz2);
            depthSum += colDepth;
            samples++;
            if (open) {
              ++openSamples;
            }
            // Falling water: measure the falling run and where it lands.
            boolean source = fluid.isSource();
            if (!source || (SOURCE_FALLS && isFalling(cl.getFluidState(mp.set(wx2, wy - 1, wz2))))) {
              // A source starts the run one block down. A flowing block may descend up to two
              // blocks through non-falling water to reach the top of a falling run.
              int yu0 = source ? wy - 1 : wy;
              int down = 0;
              while (!source && down < 2 && yu0 > cl.getMinY()
                  && !isFalling(cl.getFluidState(mp.set(wx2, yu0, wz2)))
                  && cl.getFluidState(mp).is(FluidTags.WATER)) {
                --yu0; ++down;
              }
              final FluidState state = cl.getFluidState(mp.set(wx2, yu0, wz2));
              // Example: falling water from Y 70 down to 64 gives len = 7 and landY = 64.
              if (isFalling(state)) {
                int top = yu0;
                while (yu0 > cl.getMinY()
                    && isFalling(cl.getFluidState(mp.set(wx2, yu0 - 1, wz2)))) {
                  --yu0;
                }
                float len = top - yu0 + 1;
                int idx = j * N + i;
                fall[idx] = Math.max(fall[idx], len);
                fallBits[idx] = (int) fallBits[idx] | (1 << corner);
                // After the max, this holds only when this corner's run is the longest so far or
                // tied with it.
                if (len >= fall[idx]) {
                  landY[idx] = yu0;
                }
              }
            }
          }
        }
        mask[j * N + i] = m;
        // UNLOADED publishes DEEP even if an earlier corner was sampled before the loop stopped.
        depth[j * N + i] = m == UNLOADED ? DEEP : (samples > 0 ? depthSum / samples : 0.0f);
        flowX[j * N + i] = samples > 0 ? hfx / samples : 0.0f;
        flowZ[j * N + i] = samples > 0 ? hfz / samples : 0.0f;
        surfY[j * N + i] = samples > 0 ? hfy / samples : NO_SURFACE;
        // The fraction of the cell's water corners that are open to the sky; -1 means the cell has
        // no water corner.
        openTop[j * N + i] = samples > 0 ? (float) openSamples / samples : -1.0f;

        // Verify mode: the fresh walk is compared with the snapshot cell that reuse would have
        // copied.
        if (ni >= 0) {
          // compare the fresh walk with what reuse would have copied
          int ndx = ni;
          if (mask[j*N+i] != prevMask[ndx] || fall[j*N+i] != prevFall[ndx]
              || fallBits[j*N+i] != prevFallBits[ndx] || landY[j*N+i] != prevLandY[ndx]
              || depth[j*N+i] != prevDepth[ndx] || flowX[j*N+i] != prevFlowX[ndx]
              || flowZ[j*N+i] != prevFlowZ[ndx] || surfY[j*N+i] != prevSurfY[ndx]) {
            // Only the first four mismatches of a build are logged, each with whether any chunk in
            // the 3-by-3 around the cell is dirty.
            if (reuseMismatches < 4) {
              boolean stalePresent = false;
              for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (reuseDirty.contains(ChunkPos.pack((wx >> 4) + dx, (wz >> 4) + dz))) stalePresent = true;
              }
              GalneFenClient.LOG.info(
                  "fetch reuse mismatch at ({}, {}): mask {}/{} fall {}/{} bits {}/{} landY {}/{} depth {}/{} flow ({},{})/({},{}) surf {}/{}; neighbour chunk dirty {}; dirty {}",
                  wx, wz, mask[j*N+i], prevMask[ndx], fall[j*N+i], prevFall[ndx],
                  fallBits[j*N+i], prevFallBits[ndx], landY[j*N+i], prevLandY[ndx],
                  depth[j*N+i], prevDepth[ndx], flowX[j*N+i], flowZ[j*N+i],
                  prevFlowX[ndx], prevFlowZ[ndx], surfY[j*N+i], prevSurfY[ndx], stalePresent, reuseDirty.size());
            }
            reuseMismatches++;
          }
          reusedCells++;
        }
      }
    }
    return j1;
  }

  private static boolean isFalling(FluidState fluid) {
    // States without the FALLING property count as not falling.
    return fluid.is(FluidTags.WATER) && !fluid.isSource()
        && fluid.getValueOrElse(FlowingFluid.FALLING, false);
  }

  /**
   * Current added by mouths, collected apart from flowX and flowZ so that current added during the
   * scan neither creates new sources nor stops other walks in the same pass.
   */
  private final float[] mouthX = new float[N * N];
  private final float[] mouthZ = new float[N * N];
  private int mouthCells;
  /**
   * A head of h multiplies the current by 1 + gain * h. With the default gain of 0.3 and the cap
   * of 4, that is at most 2.2 times.
   */
  private static final float FLOW_HEAD_GAIN = 0.3f;
  private static final float FLOW_HEAD_MAX = 4.0f;
  /**
   * The head decays by exp(-CELL / 16), about 0.8825, per cell it moves downstream.
   */
  private static final float FLOW_HEAD_DECAY = 16.0f;
  private int headCells;
  private int headCapped;
  private float headMax;

  /** Carries a current on into still water it flows into. */
  private void spreadMouthCurrent() {
    Arrays.fill(mouthX, 0.0f);
    Arrays.fill(mouthZ, 0.0f);
    for (int z = 0; z < N; z++) {
      for (int x = 0; x < N; x++) {
        int i = z * N + x;
        // With the gate on, a cell that is not UNLOADED can be a mouth even if it is LAND; without
        // it, only WATER cells can be mouths.
        final boolean gated = MOUTH_FLOW_GATE ? mask[i] != UNLOADED : mask[i] == WATER;
        if (!gated) {
          continue;
        }
        final float fx = flowX[i], fz = flowZ[i];
        final float mag = (float) Math.hypot(fx, fz);
        if (mag < 0.25f) {
          continue;
        }
        // Rounding the unit vector picks one of eight neighbours: (0.8, 0.6) rounds to the
        // diagonal (1, 1), and (0.9, 0.44) rounds to (1, 0).
        final float ux = fx / mag, uz = fz / mag;
        // The neighbour the current points at, on the cell lattice.
        final int sx = Math.round(ux), sz = Math.round(uz);
        if (sx == 0 && sz == 0) {
          continue;
        }
        final int fx2 = x + sx, fz2 = z + sz;
        if (fx2 < 0 || fz2 < 0 || fx2 >= N || fz2 >= N) {
          continue;
        }
        final int fi = fz2 * N + fx2;
        if (mask[fi] != WATER || Math.hypot(flowX[fi], flowZ[fi]) > 0.15) {
          continue; // only still water takes the current
        }
        // The perpendicular is the current's lattice step turned a quarter turn, used for the side
        // spill.
        final int px = -sz, pz = sx; // perpendicular
        // The walk stops at the grid edge or at the first cell that is not still water.
        for (int d = 1; d <= MOUTH_REACH; d++) {
          final int cx = x + sx * d, cz = z + sz * d;
          if (cx < 0 || cz < 0 || cx >= N || cz >= N) {
            break;
          }
          final int ci = cz * N + cx;
          if (mask[ci] != WATER || Math.hypot(flowX[ci], flowZ[ci]) > 0.15) {
            break;
          }
          // Example: a current of 0.8 heading east adds 0.8, 0.6, 0.4 and 0.2 to the next four
          // cells. From the second cell on, each side neighbour gets half, so 0.3 beside the
          // second cell.
          final float trust = 1.0f - (d - 1) / (float) MOUTH_REACH;
          final float add = mag * trust;
          mouthX[ci] += ux * add;
          mouthZ[ci] += uz * add;
          // half strength to the sides from the second cell on
          if (d >= 2) {
            // Side cells only take current if they are still water.
            for (int sgn = -1; sgn <= 1; sgn += 2) {
              final int cx2 = cx + px * sgn, cz2 = cz + pz * sgn;
              if (cx2 >= 0 && cz2 >= 0 && cx2 < N && cz2 < N) {
                final int ci2 = cz2 * N + cx2;
                if (mask[ci2] == WATER && !(Math.hypot(flowX[ci2], flowZ[ci2]) > 0.15)) {
                  mouthX[ci2] += ux * add * 0.5f;
                  mouthZ[ci2] += uz * add * 0.5f;
                }
              }
            }
          }
        }
      }
    }
    // Example: flow (0.1, 0) plus mouth (1.2, 0) makes 1.3, which is scaled back to (1.0, 0).
    // Cells that received no mouth current are left unclamped.
    mouthCells = 0;
    // add the spread current, clamped to unit length
    for (int i = 0; i < N * N; i++) {
      if (mouthX[i] == 0.0f && mouthZ[i] == 0.0f) {
        continue;
      }
      mouthCells++;
      float fx = flowX[i] + mouthX[i];
      float fz = flowZ[i] + mouthZ[i];
      float l = (float) Math.hypot(fx, fz);
      if (l > 1.0f) {
        fx /= l;
        fz /= l;
      }
      flowX[i] = fx;
      flowZ[i] = fz;
    }
  }

  private String headProfile = "";

  /** Accumulates falling-water head downstream along the current and scales the current by it. */
  private void accumulateHead(float gain) {
    Arrays.fill(head, 0.0f);
    headCells = 0;
    headCapped = 0;
    headMax = 0.0f;
    headProfile = "";
    int moving = 0;
    // Moving means a cell that is not unloaded with a current of at least 0.25; only these cells
    // are processed.
    for (int i = 0; i < N * N; i++) {
      if (mask[i] != UNLOADED && Math.hypot(flowX[i], flowZ[i]) >= 0.25) {
        moving++;
      }
    }
    if (moving == 0) {
      return;
    }
    // moving cells sorted highest surface first, cell index in the low word
    long[] order = new long[moving];
    int count = 0;
    for (int i = 0; i < N * N; i++) {
      if (mask[i] != UNLOADED && !(Math.hypot(flowX[i], flowZ[i]) < 0.25)) {
        // The key puts 64 times (4096 - surfY) in the high word and the cell index in the low
        // word, so an ascending sort gives the highest surface first. Example: surfY 64 gives
        // 258048 and surfY 63 gives 258112.
        order[count++] = (long) ((4096.0f - surfY[i]) * 64.0f) << 32 | i;
      }
    }
    Arrays.sort(order);
    float decay = (float) Math.exp(-CELL / FLOW_HEAD_DECAY);
    // Cells are visited from the highest surface down, so one pass carries head many cells
    // downhill. Up to eight passes run, stopping early when a pass raises nothing.
    for (int pass = 0; pass < 8; pass++) {
      boolean changed = false;
      for (int k = 0; k < count; k++) {
        int c = (int) (order[k] & 0xffffffffL);
        int x = c % N;
        int z = c / N;
        float upstream = 0.0f;
        for (int dz = -1; dz <= 1; dz++) {
          for (int dx = -1; dx <= 1; dx++) {
            if (dx != 0 || dz != 0) {
              int nx = x + dx, nz = z + dz;
              if (nx >= 0 && nz >= 0 && nx < N && nz < N) {
                int n = nz * N + nx;
                // Only a neighbour with more head than the best found so far is tested, and the
                // strongest feeding neighbour wins.
                if (!(head[n] <= upstream)) {
                  float fx = flowX[n], fz = flowZ[n];
                  float mag = (float) Math.hypot(fx, fz);
                  // a neighbour whose current points at this cell feeds it
                  if (!(mag < 0.25f) && Math.round(fx / mag) == -dx && Math.round(fz / mag) == -dz) {
                    upstream = head[n];
                  }
                }
              }
            }
          }
        }
        // Example: a cell with fall 3 gets head 3; the next cell downstream gets 0.8825 * 3 =
        // 2.65, then 2.34. Head only grows across passes.
        float h = Math.min(FLOW_HEAD_MAX, fall[c] + decay * upstream);
        if (h > head[c]) {
          head[c] = h;
          changed = true;
        }
      }
      if (!changed) {
        break;
      }
    }
    // The profile lists surface and head for the first 24 cells in height order, for the
    // diagnostic log.
    StringBuilder profile = new StringBuilder();
    for (int k = 0; k < count; k++) {
      int c = (int) (order[k] & 0xffffffffL);
      if (k < 24) {
        profile.append(String.format(Locale.ROOT, "%.1f/%.1f ", surfY[c], head[c]));
      }
      if (!(head[c] <= 0.0f)) {
        headCells++;
        headMax = Math.max(headMax, head[c]);
        if (head[c] >= FLOW_HEAD_MAX) {
          headCapped++;
        }
        // The boost is applied after the mouth clamp, so a boosted current can be longer than 1.
        float boost = 1.0f + gain * head[c];
        flowX[c] *= boost;
        flowZ[c] *= boost;
      }
    }
    headProfile = profile.toString().trim();
  }

  /** Spreads each falling column's height over the cells around it, keeping the strongest. */
  private void splatPlunge() {
    Arrays.fill(plunge, 0.0f);
    Arrays.fill(landYSplat, 0.0f);
    Arrays.fill(fallHSplat, 0.0f);
    // The radius of 2 covers a 5-by-5 square. The weight is (1 - distance / 3) cubed: 1 at the
    // centre, about 0.296 one cell away, 0.037 two cells straight away, and about 0.00018 at (2,
    // 2).
    final int r = PLUNGE_RADIUS;
    for (int z = 0; z < N; z++) {
      for (int x = 0; x < N; x++) {
        float h = fall[z * N + x];
        if (!(h <= 0.0f)) {
          for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
              int nx = x + dx, nz = z + dz;
              if (nx >= 0 && nz >= 0 && nx < N && nz < N) {
                float w = 1.0f - (float) Math.sqrt(dx * dx + dz * dz) / (r + 1.0f);
                if (!(w <= 0.0f)) {
                  float w3 = w * (w * w);
                  int n = nz * N + nx;
                  float s = h * w3;
                  // A cell keeps only its largest splat, together with that column's landing Y and
                  // fall length.
                  if (s > plunge[n]) {
                    plunge[n] = s;
                    landYSplat[n] = landY[z * N + x];
                    fallHSplat[n] = h;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /** Fetch along one heading: land is 0, each water cell adds a step to what lies behind it. */
  private void directional(float angle, float[] out) {
    // Cells are visited row by row from the upwind corner, so both neighbours behind a cell are
    // already filled when it is reached.
    float dirX = (float) Math.cos(angle);
    float dirZ = (float) Math.sin(angle);
    int sx = dirX >= 0.0f ? 1 : -1;
    int sz = dirZ >= 0.0f ? 1 : -1;
    int x0 = dirX >= 0.0f ? 0 : N - 1;
    int z0 = dirZ >= 0.0f ? 0 : N - 1;
    // The major axis is the one the ray advances by a whole cell per step.
    boolean alongX = Math.abs(dirX) >= Math.abs(dirZ);
    float inv = 1.0f / Math.max(Math.abs(alongX ? dirX : dirZ), 0.0001f);
    // frac is the minor-over-major ratio used to blend the straight and diagonal neighbours.
    // stepLen is the ray length for one cell on the major axis. Example at 0.62 rad: cos 0.8139,
    // sin 0.5810, so frac is about 0.714 and stepLen about 2.457 m.
    float frac = Math.abs(alongX ? dirZ : dirX) * inv;
    float stepLen = inv * CELL;
    for (int b = 0; b < N; b++) {
      int z = z0 + sz * b;
      for (int a = 0; a < N; a++) {
        int x = x0 + sx * a;
        int c = z * N + x;
        // Land resets the fetch to 0; unloaded cells and cells beyond the upwind edge feed
        // UNKNOWN; every result is capped at UNKNOWN.
        byte m = mask[c];
        if (m == LAND) {
          out[c] = 0.0f;
        } else if (m == UNLOADED) {
          out[c] = UNKNOWN;
        } else {
          // interpolate between the straight and the diagonal neighbour behind
          int ax, az, bx, bz;
          if (alongX) {
            ax = x - sx;
            az = z;
            bx = ax;
            bz = z - sz;
          } else {
            ax = x;
            az = z - sz;
            bx = x - sx;
            bz = az;
          }
          float near = sample(out, ax, az);
          out[c] = Math.min(near + (sample(out, bx, bz) - near) * frac + stepLen, UNKNOWN);
        }
      }
    }
  }

  /**
   * Outside the grid the answer is UNKNOWN, so water at the upwind edge counts as open water of
   * unknown length.
   */
  private static float sample(float[] field, int x, int z) {
    if (x >= 0 && z >= 0 && x < N && z < N) {
      return field[z * N + x];
    }
    return UNKNOWN;
  }

  /**
   * Samples one block in from the cell's corner, using the published origin. Returns 0 when rain
   * is off, the cell is unloaded or the weight is negative; otherwise it returns 1 + weight, so a
   * weight of 0 still differs from none.
   */
  private float rainPlaneB(int i) {
    if (!FETCH_RAIN || mask[i] == UNLOADED) {
      return 0.0f;
    }
    int x = originX + (int) (i % N * CELL) + 1;
    int z = originZ + (int) (i / N * CELL) + 1;
    float raw = RainHeightMap.rainWeightAt(x, z);
    return raw < 0.0f ? 0.0f : 1.0f + raw;
  }

  private static final boolean SWEEP_ASYNC = !"false".equals(System.getProperty("galnefen.fetch.async"));
  private static final int SWEEP_HOLD_MAX = 30;  // frames to wait for the worker before joining it
  /**
   * Non-null while a worker build is in flight; it also makes updateTimed skip the synchronous
   * sweep passes.
   */
  private @Nullable Future<?> sweepJob;
  /**
   * Set last by the worker, after the pack is complete; a joined job without it is dropped.
   */
  private volatile boolean sweepDone;
  private int sweepHeld;
  private @Nullable ByteBuffer asyncUpload;
  /**
   * The buffer writeUpload sends; null before the first build, when writeUpload falls back to
   * upload.
   */
  private @Nullable ByteBuffer packed;
  /**
   * True while asyncUpload holds a pack that still needs its rain column.
   */
  private boolean packedAsync;

  /** Worker-side sweeps and pack; the rain plane is filled in on the render thread. */
  private void sweepAndPack(float headGain, int bx, int bz) {
    // Runs the same sequence as synchronous passes 0 to 9 on the worker, and then packs.
    directional(WIND_ANGLE, tmp);
    for (int i = 0; i < N * N; i++) {
      fetch[i * 2] = tmp[i]; fetch[i * 2 + 1] = 0.0f;
    }
    for (int pass = 1; pass <= SWEEPS - 2; pass++) {
      directional((float) ((pass - 1) * Math.PI / 4), tmp);
      for (int i = 0; i < N * N; i++) {
        fetch[i * 2 + 1] = Math.max(fetch[i * 2 + 1], tmp[i]);
      }
    }
    splatPlunge();
    spreadMouthCurrent();
    accumulateHead(headGain);
    int falling = 0;
    for (int i = 0; i < fall.length; i++) {
      if (fall[i] > 0.0f) {
        falling++;
      }
    }
    // The rain weight is packed as 0 here; uploadMap fills it in on the render thread.
    pack(asyncUpload, bx, bz, falling, false);
    packedAsync = true;
    sweepDone = true;
  }

  /**
   * Lays out the texture rows: a header row of N texels, then three N-by-N planes of four floats
   * per cell. withRain false leaves the rain slot at 0.
   */
  private void pack(ByteBuffer dst, int bx, int bz, int falling, boolean withRain) {
    dst.clear();
    double farX = FarOrigin.x();
    double farZ = FarOrigin.z();
    // header row: arena corner relative to the far origin, cell size, resolution, falling cells
    dst.putFloat((float) (bx - farX)).putFloat((float) farX).putFloat(0.0f).putFloat(0.0f);
    // Texel 0 holds the X corner relative to the far origin and the far origin itself; texel 1
    // holds the same for Z.
    dst.putFloat((float) (bz - farZ)).putFloat((float) farZ).putFloat(0.0f).putFloat(0.0f);
    dst.putFloat(CELL).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
    // Texel 3 is byte offset 48, the texel view() zeroes until the first map arrives.
    dst.putFloat(N).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
    dst.putFloat(falling).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
    // The header row is filled up to N texels so the planes start on a row boundary.
    for (int i = 5; i < N; i++) {
      dst.putFloat(0.0f).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
    }
    // Fetch plane: wind fetch, max fetch over the headings, plunge, and landing Y of the winning
    // splat.
    for (int i = 0; i < N * N; i++) {
      dst.putFloat(fetch[i * 2]).putFloat(fetch[i * 2 + 1]).putFloat(plunge[i]).putFloat(landYSplat[i]);
    }
    // Depth plane: bed depth, current X and Z, and the fall length of the winning splat.
    for (int i = 0; i < N * N; i++) {
      dst.putFloat(depth[i]).putFloat(flowX[i]).putFloat(flowZ[i]).putFloat(fallHSplat[i]);
    }
    for (int i = 0; i < N * N; i++) {
      // Surface plane: surface Y, or NO_SURFACE for unloaded cells; fallBits; rain weight; and 1 +
      // openTop, or 0 when rain is off or the cell has no water corner.
      dst.putFloat(mask[i] == UNLOADED ? NO_SURFACE : surfY[i]).putFloat(fallBits[i])
          .putFloat(withRain ? rainPlaneB(i) : 0.0f)
          .putFloat(FETCH_RAIN && mask[i] != UNLOADED && openTop[i] >= 0.0f ? 1.0f + openTop[i] : 0.0f);
    }
    dst.flip();
  }

  /** Writes the rain weight into the third component of the surface plane. */
  private void fillRainColumn(ByteBuffer dst) {
    // The byte offset of the third float in the first surface-plane texel: (193 * 192 + 192 * 192)
    // texels, times 16, plus 8, which is 1,182,728.
    final int base = ((N + 1) * N + N * N) * 16 + 8;
    for (int i = 0; i < N * N; i++) {
      // Absolute puts leave the position and limit alone, so the flipped buffer stays ready to
      // write.
      dst.putFloat(base + i * 16, rainPlaneB(i));
    }
  }

  /**
   * Runs on the render thread after originX and originZ are set. It snapshots fallSnap, picks the
   * packed buffer, then writes or defers it.
   */
  private void uploadMap() {
    // view() both creates the texture and writes the default contents to it.
    if (texture == null) {
      view();
    }
    int falling = 0;
    for (int i = 0; i < fall.length; i++) {
      boolean isFall = fall[i] > 0.0f;
      fallSnap[i] = isFall;
      if (isFall) {
        falling++;
      }
    }
    fallingCells = falling;
    if (packedAsync && asyncUpload != null) {
      packedAsync = false;
      // Rain is filled in here because rainPlaneB reads the origin just published.
      fillRainColumn(asyncUpload);
      packed = asyncUpload;
    } else {
      pack(upload, originX, originZ, fallingCells, true);
      packed = upload;
    }
    // Deferred: the packed buffer waits for flushUpload.
    if (deferringUpload) {
      uploadPending = true;
    } else {
      uploadPending = false;
      writeUpload();
    }
    // The counts and the depth statistics below feed only the diagnostic log.
    int water = 0;
    int unloaded = 0;
    for (byte b : mask) {
      if (b == WATER) {
        water++;
      } else if (b == UNLOADED) {
        unloaded++;
      }
    }
    float depthSum = 0.0f;
    float depthMax = 0.0f;
    int depthCells = 0;
    for (int i = 0; i < N * N; i++) {
      if (mask[i] == WATER) {
        depthSum += depth[i];
        depthMax = Math.max(depthMax, depth[i]);
        depthCells++;
      }
    }
    builds++;
    if (!Diag.on()) {
      return;
    }
    GalneFenClient.LOG.info(
        "water fetch map #{}: {}x{} cells of {} m at ({}, {}); {} water, {} unloaded, {} falling, {} mouth-current; {} ms CPU over {} frames, worst frame {} ms, {} cells reused",
        builds, N, N, CELL, originX, originZ, water, unloaded, falling, mouthCells,
        String.format(Locale.ROOT, "%.2f", buildNanos * 1e-6),
        MASK_FRAMES + SWEEPS + stripSplits + sweepHeld,
        String.format(Locale.ROOT, "%.2f", buildMaxNanos * 1e-6), reusedCells);
    GalneFenClient.LOG.info(
        "water fetch map #{}: {} head cells, max {} m, {} at the cap; profile {}",
        builds, headCells, String.format(Locale.ROOT, "%.2f", headMax), headCapped, headProfile);
    StringBuilder section = new StringBuilder();
    int row = N / 2;
    // Logs 29 depths from the middle row, with the suffix L for land and U for unloaded.
    for (int col = 82; col <= 110; col++) {
      section.append(String.format(Locale.ROOT, "%.0f%s ", depth[row * N + col],
          mask[row * N + col] == WATER ? "" : mask[row * N + col] == LAND ? "L" : "U"));
    }
    GalneFenClient.LOG.info(
        "water fetch map #{}: bed {} m mean, {} m max over {} water cells; cross-section at z={}: {}",
        builds,
        String.format(Locale.ROOT, "%.2f", depthCells > 0 ? depthSum / depthCells : 0.0f),
        String.format(Locale.ROOT, "%.1f", depthMax), depthCells,
        originZ + (int) (row * CELL), section.toString().trim());
  }

  private void writeUpload() {
    // With no texture nothing is written, so a map published after close is only visible once
    // view() recreates the texture.
    if (texture == null) {
      return;
    }
    CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
    int rowBytes = N * 16;
    ByteBuffer src = packed != null ? packed : upload;
    // written in bands of rows
    for (int row = 0; row < ROWS; row += UPLOAD_BAND_ROWS) {
      int rows = Math.min(UPLOAD_BAND_ROWS, ROWS - row);
      // slice with an index reads an absolute range whatever the buffer's position. A slice starts
      // out big-endian, so the native order has to be set again to match the packed floats.
      ByteBuffer band = src.slice(row * rowBytes, rows * rowBytes).order(ByteOrder.nativeOrder());
      encoder.writeToTexture(texture, band, 0, 0, 0, row, N, rows);
    }
  }

  @Override
  public void close() {
    if (view != null) {
      view.close();
      view = null;
    }
    if (texture != null) {
      texture.close();
      texture = null;
    }
    // Clearing hasPublished stops the next build from being skipped as unchanged, which could
    // otherwise leave a recreated texture holding only defaults.
    hasPublished = false;
    uploadPending = false;
  }
}

package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.uniform.FarOrigin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Rain occlusion and climate around the player, in one RGBA32F texture.
 *
 * Rows 0..N-1 hold the fine map: per block column, the surface height and the dry, snow and
 * tint-bound factors. Rows N..N+CN-1 hold the coarse climate tile: per 8-block cell, tint bound,
 * dry, snow and whether the cell is known.
 */
public final class RainHeightMap implements AutoCloseable {

	/** Fine grid resolution: columns per side. */
	public static final int N = 64;
	/** The fine map's origin snaps to this many blocks. */
	private static final int SNAP = 8;
	/** The fine map is rebuilt at least this often, in frames. */
	private static final int REFRESH_FRAMES = 60;

	/**
	 * The "open sky" height the fine map holds before its first build.
	 */
	private static final float OPEN = -1.0e6f;


	/**
	 * Whether biomes without precipitation count as dry.
	 */
	private static final boolean DRY_BIOMES =
			!"false".equals(System.getProperty("galnefen.rain.dryBiomes"));
	/**
	 * When off, updateClimate returns at once and the climate tile stays all unknown.
	 */
	private static final boolean CLIMATE_MAP =
			!"false".equals(System.getProperty("galnefen.rain.climateMap"));
	public static final int CN = 128;
	public static final int CCELL = 8;
	private static final int CSNAP = 64;
	/**
	 * Rows of the climate tile resampled per sweeping frame, at least 1. With the default 8, a
	 * full 128-row sweep takes 16 frames.
	 */
	private static final int CROWS = Math.max(1,
			Integer.getInteger("galnefen.rain.climateRows", 8));
	private static final int CREFRESH = 240;
	/**
	 * The texture is 128 wide by 192 tall. The 64x64 fine map sits top-left, and the 128x128
	 * climate tile starts below it at row 64.
	 */
	private static final int TEX_W = Math.max(N, CN);
	private static final int TEX_H = N + CN;

	/**
	 * Four floats, 16 bytes, per fine column.
	 */
	private final ByteBuffer upload = ByteBuffer.allocateDirect(N * N * 16).order(ByteOrder.nativeOrder());
	private final float[] climate = new float[CN * CN * 4];
	private final float[] climateScratch = new float[CN * CN * 4];
	private final ByteBuffer climateUpload =
			ByteBuffer.allocateDirect(CN * CN * 16).order(ByteOrder.nativeOrder());
	private @Nullable GpuTexture texture;
	private @Nullable GpuTextureView view;

	/** World block coordinate of the fine map's corner. {@link Integer#MIN_VALUE} in
	 * {@code originX} means "not built yet". */
	private int originX = Integer.MIN_VALUE;
	private int originZ;

	/**  The fine map currently holds real heights.  */
	private boolean ready;

	/** The world's block-change count the fine heights on the GPU correspond to. */
	private long seenChanges = Long.MIN_VALUE;

	/** Frames since the last fine build. */
	private int framesSinceBuild;

	/** World block coordinate of the climate tile's corner, {@link Integer#MIN_VALUE} until placed. */
	private int climateX = Integer.MIN_VALUE;
	private int climateZ;

	/** The world's block-change count the climate cells on the GPU correspond to. */
	private long climateSeen = Long.MIN_VALUE;

	/** The next climate row to sweep, and rows still owed by the current sweep. */
	private int climateNext;
	private int climateSweep;
	/** Frames since climate rows were last swept. */
	private int climateFrames;

	/** Frames since a climate sweep was last started by a block change or the refresh. */
	private int climateSinceStart;

	/** Minimum frames between block-change checks that can restart the climate sweep. */
	private static final int CHANGE_GAP = 60;

	/** Upper limit for the tint-bound factor. */
	private static final float TINT_BOUND_MAX = 0.63F;

	/** The map texture, allocated on first use. */
	public GpuTextureView view() {
		if (view == null) {
			allocate();
		}
		return view;
	}

	public float originX() {
		return originX == Integer.MIN_VALUE ? 0.0f : FarOrigin.relX(originX);
	}

	/** {@link #originX()}'s counterpart for Z. */
	public float originZ() {
		return originX == Integer.MIN_VALUE ? 0.0f : FarOrigin.relZ(originZ);
	}

	/** {@code 64} once there is a map to measure against, else {@code 0}. */
	public float size() {
		return ready ? N : 0.0f;
	}

	/** Mark the map stale; the next {@link #update} rebuilds it from wherever the camera is. */
	public void restart() {
		originX = Integer.MIN_VALUE;
		ready = false;
		climateX = Integer.MIN_VALUE;
	}

	private void allocate() {
		GpuDevice device = RenderSystem.getDevice();
		texture = device.createTexture(() -> "galnefen/rain_height_map",
				5, GpuFormat.RGBA32_FLOAT, TEX_W, TEX_H, 1, 1);
		view = device.createTextureView(texture);
		//	Until the first fine build lands, the fine map reads as open sky.
		upload.clear();
		for (int i = 0; i < N * N; i++) {
			upload.putFloat(OPEN).putFloat(0f).putFloat(0f).putFloat(0f);
		}
		upload.flip();
		device.createCommandEncoder().writeToTexture(texture, upload, 0, 0, 0, 0, N, N);
		//	Climate starts out with every cell unknown.
		Arrays.fill(climate, 0.0F);
		climateUpload.clear();
		for (int i = 0; i < CN * CN * 4; i++) {
			climateUpload.putFloat(0.0F);
		}
		climateUpload.flip();
		device.createCommandEncoder().writeToTexture(texture, climateUpload, 0, 0, 0, N, CN, CN);
		// The 64x64 strip to the right of the fine map is never written anywhere else, so it is
		// zeroed once here.
		if (TEX_W > N) {
			climateUpload.clear();
			for (int i = 0; i < (TEX_W - N) * N * 4; i++) {
				climateUpload.putFloat(0.0F);
			}
			climateUpload.flip();
			device.createCommandEncoder().writeToTexture(texture, climateUpload, 0, 0, N, 0, TEX_W - N, N);
		}
	}

	/** Sample one column's biome at surface height, into {@code out} = {@code {dry, snow, tintBound}}.
	 *
	 * <p>Uses the noise biome at the column's quarter position, without blending neighbours. */
	private static float[] columnClimate(ClientLevel level, int wx, int surfaceY, int wz,
			BlockPos.MutableBlockPos pos, float[] out) {
		// Noise biome lookups take quarter coordinates, hence the shifts by 2.
		Biome biome = level.getNoiseBiome(wx >> 2, surfaceY >> 2, wz >> 2).value();
		boolean dry = !biome.hasPrecipitation();
		out[0] = DRY_BIOMES && dry ? 1.0F : 0.0F;
		out[1] = (!dry && biome.getPrecipitationAt(pos.set(wx, surfaceY, wz),
				level.getSeaLevel()) == Biome.Precipitation.SNOW) ? 1.0F : 0.0F;
		// The tint bound is the brightest channel of the dimmer of the grass and foliage colours,
		// capped at 0.63. For example, grass 0x80FF40 gives 1.0 and foliage 0x406020 gives
		// 0x60/255 ≈ 0.376, so the result is 0.376.
		out[2] = Math.min(Math.min(maxChannel(biome.getGrassColor(wx, wz)),
				maxChannel(biome.getFoliageColor())), TINT_BOUND_MAX);
		return out;
	}

	private static float maxChannel(int rgb) {
		return Math.max((rgb >> 16) & 0xFF, Math.max((rgb >> 8) & 0xFF, rgb & 0xFF)) / 255.0F;
	}

	/**
	 * Rebuild the fine map if {@code (x, z)} moved to another snapped cell, blocks inside it
	 * changed, or it is due for a refresh; then advance the climate tile.
	 */
	public void update(@Nullable ClientLevel level, double x, double z) {
		if (level == null) {
			return;
		}
		if (view == null) {
			allocate();
		}

		// Example: x = -3.5 floors to -4, and floorDiv(-4, 8) = -1. The origin is then -8 - 32 =
		// -40, so the map spans -40..23 with the player's 8-block cell at columns 32..39.
		int newOriginX = Math.floorDiv((int) Math.floor(x), SNAP) * SNAP - N / 2;
		int newOriginZ = Math.floorDiv((int) Math.floor(z), SNAP) * SNAP - N / 2;

		//	Skip the rebuild while the map stays put, nothing inside it changed and the refresh is not due.
		long changeMark = WorldChanges.count;
		boolean playerMoved = newOriginX != originX || newOriginZ != originZ;
		boolean changed = WorldChanges.changedSinceBlocks(seenChanges,
				newOriginX, newOriginZ, newOriginX + N - 1, newOriginZ + N - 1, 0);
		// Because of short-circuiting, framesSinceBuild only counts frames where the map neither
		// moved nor saw changes.
		if (!playerMoved && !changed && ++framesSinceBuild < REFRESH_FRAMES) {
			// Advanced even on a skip, so later change checks only look at changes made after this
			// frame.
			seenChanges = changeMark;
			updateClimate(level);
			return;
		}
		framesSinceBuild = 0;
		seenChanges = changeMark;
		originX = newOriginX;
		originZ = newOriginZ;
		upload.clear();
		final BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
		final float[] column = new float[3];
		for (int row = 0; row < N; row++) {
			for (int col = 0; col < N; col++) {
				int wx = newOriginX + col;
				int wz = newOriginZ + row;
				int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
				columnClimate(level, wx, surface, wz, sample, column);
				upload.putFloat(surface).putFloat(column[0]).putFloat(column[1]).putFloat(column[2]);
				// The weight is 1 where rain falls and 0 where the column is dry or snowy. It
				// matches the climate tile's weight in rainWeightAt.
				fineRain[row * N + col] = (1.0F - column[0]) * (1.0F - column[1]);
			}
		}
		upload.flip();
		RenderSystem.getDevice().createCommandEncoder()
				.writeToTexture(texture, upload, 0, 0, 0, 0, N, N);
		ready = true;
		// rainWeightAt reads whichever map built last.
		live = this;
		updateClimate(level);
	}

	private final float[] fineRain = new float[N * N];
	private static @Nullable RainHeightMap live;

	/**
	 * The rain weight at a block column, from the same data the map holds: the fine map inside
	 * it, the climate tile beyond.
	 *
	 * @return {@code -1} when the answer is unknown - no map yet, outside the climate tile, or
	 *         the cell not sampled yet.
	 */
	public static float rainWeightAt(int blockX, int blockZ) {
		RainHeightMap map = live;
		if (map == null || !map.ready) {
			return -1.0f;
		}
		int fx = blockX - map.originX;
		int fz = blockZ - map.originZ;
		if (fx >= 0 && fz >= 0 && fx < N && fz < N) {
			return map.fineRain[fz * N + fx];
		}
		// The fine map is checked first, so the climate tile only answers outside it.
		if (map.climateX == Integer.MIN_VALUE
				//	Outside the climate tile.
				|| Math.floorDiv(blockX - map.climateX, CCELL) < 0
				|| Math.floorDiv(blockZ - map.climateZ, CCELL) < 0
				|| Math.floorDiv(blockX - map.climateX, CCELL) >= CN
				|| Math.floorDiv(blockZ - map.climateZ, CCELL) >= CN) {
			return -1.0f;
		}
		int cx = Math.floorDiv(blockX - map.climateX, CCELL);
		int cz = Math.floorDiv(blockZ - map.climateZ, CCELL);
		int i = (cz * CN + cx) * 4;
		// The known flag is 0 or 1. Cells in unloaded chunks and cells not swept yet stay at 0.
		if (map.climate[i + 3] < 0.5F) {
			return -1.0f;
		}
		return (1.0f - map.climate[i + 1]) * (1.0f - map.climate[i + 2]);
	}

	/**
	 * Keeps the climate tile centred on the fine map.
	 *
	 * <p>When the tile's origin moves, cells still inside it are carried over with
	 * {@link System#arraycopy} and the rest are cleared to unknown. Cells are then resampled a
	 * few rows per frame, restarted by block changes inside the tile or after {@code CREFRESH}
	 * frames.
	 */

	private void updateClimate(ClientLevel level) {
		if (!CLIMATE_MAP || texture == null || originX == Integer.MIN_VALUE) {
			return;
		}
		// Example: originX = -40 gives -8, and floorDiv(-8, 64) = -1. The tile then starts at -64
		// - 512 = -576 and spans 1024 blocks, up to 447.
		int newOriginX = Math.floorDiv(originX + N / 2, CSNAP) * CSNAP - CN * CCELL / 2;
		int newOriginZ = Math.floorDiv(originZ + N / 2, CSNAP) * CSNAP - CN * CCELL / 2;
		if (newOriginX != climateX || newOriginZ != climateZ) {
			// With climateX still at Integer.MIN_VALUE these differences overflow. carry is then
			// false, so every cell is cleared instead of carried.
			int deltaX = (newOriginX - climateX) / CCELL;
			int deltaZ = (newOriginZ - climateZ) / CCELL;
			boolean carry = climateX != Integer.MIN_VALUE
					&& Math.abs(deltaX) < CN && Math.abs(deltaZ) < CN;
			// Copied first because source and destination cells overlap when shifting within one
			// array.
			System.arraycopy(climate, 0, climateScratch, 0, climate.length);
			for (int iz = 0; iz < CN; iz++) {
				for (int ix = 0; ix < CN; ix++) {
					int sx = ix + deltaX;
					int sz = iz + deltaZ;
					int i = (iz * CN + ix) * 4;
					if (carry && sx >= 0 && sz >= 0 && sx < CN && sz < CN) {
						System.arraycopy(climateScratch, (sz * CN + sx) * 4, climate, i, 4);
					} else {
						climate[i] = climate[i + 1] = climate[i + 2] = climate[i + 3] = 0.0F;
					}
				}
			}
			climateX = newOriginX;
			climateZ = newOriginZ;
			//	Upload the carried cells and the cleared strips, then resample the whole tile.
			climateUpload.clear();
			// The float view takes the native byte order and writes from the start without moving
			// the byte buffer's position, so the position and limit are set explicitly.
			climateUpload.asFloatBuffer().put(climate);
			climateUpload.position(0).limit(CN * CN * 16);
			RenderSystem.getDevice().createCommandEncoder()
					.writeToTexture(texture, climateUpload, 0, 0, 0, N, CN, CN);
			climateNext = 0;
			// Starts a full sweep from row 0.
			climateSweep = CN;
		}

		long changeMark = WorldChanges.count;
		climateSinceStart++;
		if (changeMark != climateSeen && climateSinceStart >= CHANGE_GAP) {
			// 8 * CN is the tile's width in blocks, 1024.
			if (WorldChanges.changedSinceBlocks(climateSeen,
					climateX, climateZ, climateX + 8 * CN - 1, climateZ + 8 * CN - 1, 0)) {
				// climateNext is not reset, so the CN-row sweep continues from the current row and
				// wraps, still visiting every row.
				climateSweep = CN;
				climateSinceStart = 0;
			}
			climateSeen = changeMark;
		}
		climateFrames++;
		// A refresh only starts while no sweep is running. climateFrames counts frames since rows
		// were last swept.
		if (climateFrames >= CREFRESH && climateSweep <= 0) {
			climateSweep = CN;
			climateSinceStart = 0;
		}
		if (climateSweep <= 0) {
			return;
		}
		climateFrames = 0;

		BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
		float[] column = new float[3];
		int row = climateNext;
		int rows;
		// Stops at the tile's last row so each upload covers contiguous rows. The wrap to row 0
		// happens on the next frame.
		for (rows = 0; rows < CROWS && climateSweep > 0 && row + rows < CN; rows++) {
			int cz = row + rows;
			int wz = climateZ + cz * CCELL + CCELL / 2;
			for (int cx = 0; cx < CN; cx++) {
				int wx = climateX + cx * CCELL + CCELL / 2;
				int i = (cz * CN + cx) * 4;
				// Uses chunk coordinates. Cells in unloaded chunks stay unknown, so rainWeightAt
				// returns -1 there.
				if (!level.getChunkSource().hasChunk(wx >> 4, wz >> 4)) {
					climate[i] = climate[i + 1] = climate[i + 2] = climate[i + 3] = 0.0F;
					continue;
				}
				int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);
				columnClimate(level, wx, surface, wz, sample, column);
				// Stored as tint bound, dry, snow, known, while columnClimate returns dry, snow,
				// tint.
				climate[i] = column[2];
				climate[i + 1] = column[0];
				climate[i + 2] = column[1];
				climate[i + 3] = 1.0F;
			}
			climateSweep--;
		}
		climateNext = row + rows >= CN ? 0 : row + rows;
		if (rows == 0) {
			return;
		}
		climateUpload.clear();
		climateUpload.asFloatBuffer().put(climate, row * CN * 4, rows * CN * 4);
		climateUpload.position(0).limit(rows * CN * 16);
		// Only the rows just swept are uploaded, starting at texture row N + row.
		RenderSystem.getDevice().createCommandEncoder()
				.writeToTexture(texture, climateUpload, 0, 0, 0, N + row, CN, rows);
	}

	@Override
	public void close() {
		if (view != null) {
			view.close();
		}
		if (texture != null) {
			texture.close();
		}
		view = null;
		texture = null;
	}
}

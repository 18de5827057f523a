package dev.galnefen.client;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;

import dev.galnefen.client.debug.Autopilot;
import dev.galnefen.client.gpu.GpuTimer;
import dev.galnefen.client.gpu.LabPbrMaps;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.gpu.GalneFenCaps;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.mixin.PipelineCacheAccessor;
import dev.galnefen.client.mixin.RenderSystemAccessor;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.settings.GalneFenOptionsScreen;
import dev.galnefen.client.settings.GalneFenOverlay;
import dev.galnefen.client.settings.SettingsAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Registers the settings key, overlay, connected-textures model wrapping and the
 * Vulkan backend prompt, and starts the renderer on demand through {@link #activate}.
 */
public final class GalneFenClient implements ClientModInitializer {

	public static final String MOD_ID = "galnefen";
	public static final Logger LOG = LoggerFactory.getLogger("GalneFen");

	private static @Nullable NacreRenderer renderer;
	private static boolean active;
	private static boolean disabled;

	/** True while Rockstar Shaders is actually rendering instead of vanilla rendering. */
	public static boolean isActive() {
		// Set only after every pipeline has compiled in activate(). Cleared by shutdown().
		return active;
	}

	/** Installed version from the mod metadata, "?" if Fabric cannot read it. */
	public static String version() {
		// LinkageError is caught too, so a missing or mismatched loader class still yields "?".
		try {
			return FabricLoader.getInstance().getModContainer(MOD_ID)
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse("?");
		} catch (RuntimeException | LinkageError ex) {
			return "?";
		}
	}

	/** One line describing the live state. */
	public static String reportLine() {
		GalneFenConfig cfg = GalneFenConfig.get();
		String[] names = {"Low", "Medium", "High", "Ultra", "Custom"};
		String quality;
		try {
			int id = SettingsAccess.currentProfile();
			// An id outside the names table is shown as its number, e.g. "-1".
			quality = id >= 0 && id < names.length ? names[id] : String.valueOf(id);
		} catch (RuntimeException ex) {
			quality = "?";
		}
		String off = offReason();
		String rtFail = dev.galnefen.client.rt.RtShadow.failureReason();
		return "version " + version()
			+ "; " + (off == null ? "active" : "not rendering: " + off)
			+ "; ray tracing " + dev.galnefen.client.rt.RtSystem.status()
				+ (rtFail != null ? " (stopped: " + rtFail + ")" : "")
			+ "; quality " + quality
			+ "; render scale " + cfg.renderScale
			+ "; extended distance " + (cfg.extendedDistance ? cfg.extendedDistanceChunks + " chunks" : "off")
			+ "; MetalFX " + (dev.galnefen.client.rt.RtUpscale.enabled() ? "on" : "off")
			+ "; passes off " + PipelineStatus.disabledNames()
			+ "; macOS " + System.getProperty("os.version", "?") + " " + System.getProperty("os.arch", "?");
	}

	public static @Nullable NacreRenderer renderer() {
		return renderer;
	}

	@Override
	public void onInitializeClient() {
		LOG.info("GalneFen {} loading (Nacre shader pack bundled)", version());
		GalneFenConfig.get().applyToProperties();
		GalneFenOverlay.register();
		registerKeybind();
		// Connected textures: wrap block models after baking.
		net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin.register(ctx ->
			ctx.modifyBlockModelAfterBake().register((model, bakeCtx) ->
				dev.galnefen.client.packs.ctm.CtmRegistry.wrap(model, bakeCtx.state())));
		registerBackendPrompt();
		// A resource reload replaces the pipeline cache; the running pack's pipelines go back into the new one.
		((net.minecraft.server.packs.resources.ReloadableResourceManager) net.minecraft.client.Minecraft.getInstance()
			.getResourceManager()).registerReloadListener(manager -> reinsertPipelines());
		dev.galnefen.client.settings.GalneFenZoom.register();
		dev.galnefen.client.debug.Autopilot.init();
		dev.galnefen.client.debug.PlayWarp.init();
		dev.galnefen.client.debug.WaterBench.init();
		dev.galnefen.client.debug.CtmBench.init();
		dev.galnefen.client.debug.ProfileSetup.init();
		dev.galnefen.client.debug.FlightTest.init();
		dev.galnefen.client.debug.PoseMark.init();
	}

	/** Create the renderer and register pipelines if the backend is Vulkan. */
	public static boolean activate(boolean profileOn) {
		// active is checked before disabled, so a running renderer always reports success. Every
		// later refusal returns false without side effects, except the conflict and non-Vulkan
		// branches, which set disabled.
		if (active) return true;
		if (disabled) return false;
		if (!GalneFenConfig.get().enabled) return false;
		// No device yet: try again later.
		if (RenderSystem.tryGetDevice() == null) return false;
		// The pack is built for macOS; elsewhere stay with vanilla rendering unless
		// -Dgalnefen.forceNonMac=true is set.
		if (!ON_MAC) {
			// Logged once. activate() may be called repeatedly while the check fails.
			if (!nonMacLogged) {
				nonMacLogged = true;
				LOG.warn("Rockstar Shaders is built for macOS; staying with vanilla rendering on {} (-Dgalnefen.forceNonMac=true to try it anyway)",
					System.getProperty("os.name"));
			}
			return false;
		}
		// A mod that replaces the rendering this pack drives keeps it off, with one toast naming the fix.
		String conflict = conflictingMod();
		if (conflict != null) {
			LOG.warn("Rockstar Shaders is not active: '{}' is installed and replaces the rendering this pack drives. Remove it to use Rockstar Shaders (or start with -Dgalnefen.allowConflicts=true).", conflict);
			try {
				net.minecraft.client.gui.components.toasts.SystemToast.addOrUpdate(
					net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
					net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PACK_LOAD_FAILURE,
					net.minecraft.network.chat.Component.literal("Rockstar Shaders is off"),
					net.minecraft.network.chat.Component.literal(conflict + " is installed. Remove it to use Rockstar Shaders."));
			} catch (RuntimeException ex) {
				LOG.debug("conflict notice not shown: {}", ex.toString());
			}
			// Setting disabled means the conflict warning and toast appear once per session, until
			// reload() clears the flag.
			disabled = true;
			return false;
		}
		// The profile is also on when passes are shown or GPU timing is requested or on by default.
		profileOn |= GalneFenConfig.get().showPasses | GpuTimer.profileRequested() | GpuTimer.onByDefault();
		GalneFenCaps caps = GalneFenCaps.get();
		LOG.info("\n{}", caps.summary());
		LOG.info("enabled extensions ({}): {}", caps.extensionNames().size(), String.join(", ", caps.extensionNames()));
		if (!caps.vulkan) {
			LOG.warn("GalneFen requires the Vulkan backend but the active backend is '{}'.", caps.backendName);
			LOG.warn("Set 'preferredGraphicsBackend:vulkan' in options.txt (or Options > Graphics > Graphics API) and restart.");
			// Without Vulkan the pack stays off for the session. The title-screen prompt handles
			// switching the backend.
			disabled = true;
			return false;
		}
		// Missing Vulkan ray queries are expected on MoltenVK and not a failure: note it and proceed.
		if (!caps.rayQuery) LOG.info("MoltenVK exposes no Vulkan ray queries (expected on macOS); "
			+ "ray tracing, when available, runs through the Metal side-car, and the rest uses screen-space "
			+ "and ray-marched passes.");
		try {
			renderer = new NacreRenderer(profileOn);
			// Runs before active is set, so a core-pipeline failure leaves active false and goes
			// to the catch below.
			precompile();
			active = true;
			LOG.info("GalneFen active on {} ({})", caps.deviceName, caps.backendName);
			// The ray-tracing side-car. Isolated so its failure leaves the shader pipelines running.
			try {
				// Runs after active is set. A failure here only logs, and activate() still returns
				// true.
				dev.galnefen.client.rt.RtSystem.init();
			} catch (RuntimeException | LinkageError ex) {
				LOG.error("Ray-tracing side-car failed to initialise; continuing without it", ex);
			}
			LOG.info("GalneFen state: {}", reportLine());
			// Passes disabled by property are reported separately from compile failures.
			if (!PipelineStatus.disabledNames().isEmpty())
				LOG.warn("Passes switched off by -Dgalnefen.disable: {}", PipelineStatus.disabledNames());
			return true;
		} catch (RuntimeException | LinkageError t) {
			LOG.error("GalneFen failed to initialise; falling back to vanilla rendering", t);
			// Shutdown first clears active and closes any partly built renderer. disabled then
			// blocks further attempts until reload().
			shutdown();
			disabled = true;
			// Uses the message if present, else the exception's simple class name, so the recorded
			// reason is never null.
			noteFailure("could not start: " + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName()));
			return false;
		}
	}

	/** Returns the name of an installed mod this pack cannot coexist with, or null. */
	private static String conflictingMod() {
		// With -Dgalnefen.allowConflicts=true no mod is ever reported as conflicting.
		if (Boolean.getBoolean("galnefen.allowConflicts")) return null;
		String[][] incompatible = {
			{"sodium", "Sodium"},
			{"iris", "Iris"},
			{"embeddium", "Embeddium"},
			{"nvidium", "Nvidium"},
			{"distanthorizons", "Distant Horizons"},
			{"voxy", "Voxy"}
		};
		FabricLoader loader = FabricLoader.getInstance();
		for (String[] entry : incompatible) {
			// Mods are checked in table order, and the first installed one is the one reported.
			if (loader.isModLoaded(entry[0])) return entry[1];
		}
		return null;
	}

	/** Clear stale statuses, create every pipeline, and log the result. */
	private static void precompile() {
		PipelineStatus.reset();
		rescanLabPbr();
		// Only the compiled count is used here. Failures are taken from PipelineStatus, after
		// registerPipelines(true) has marked them broken.
		int compiled = registerPipelines(true)[0]; // [compiled, failed]
		List<String> allFailed = new ArrayList<>();
		for (RenderPipeline p : GalneFenPipelines.all()) {
			// Passes switched off by -Dgalnefen.disable are left out of the failure list.
			// The match is a case-insensitive substring test on the pipeline location against each
			// disabled name.
			if (!PipelineStatus.usable(p) && PipelineStatus.disabledNames().stream()
					.noneMatch(k -> p.getLocation().toString().toLowerCase(java.util.Locale.ROOT).contains(k)))
				allFailed.add(p.getLocation().toString());
		}
		LOG.info("Precompiled {} pipelines ({} failed)", compiled, allFailed.size());

		// A broken LOD shader costs extended distance, not the whole pack.
		LodRenderer.pipelinesBroken = !PipelineStatus.usable(GalneFenPipelines.LOD_TERRAIN)
			|| !PipelineStatus.usable(GalneFenPipelines.LOD_TERRAIN_CUTOUT);
		if (LodRenderer.pipelinesBroken)
			LOG.warn("Extended distance is off for this session: its shader did not compile");

		// If the core pipelines do not compile the pack is unusable; anything else writes off only its own pass.
		List<String> coreFailed = new ArrayList<>();
		for (RenderPipeline p : GalneFenPipelines.core())
			if (!PipelineStatus.usable(p)) coreFailed.add(p.getLocation().toString());
		// Throwing here makes activate() shut down, set disabled, and fall back to vanilla
		// rendering.
		if (!coreFailed.isEmpty())
			throw new IllegalStateException("core GalneFen pipelines failed to compile: " + String.join(", ", coreFailed));

		// A non-core pass that fails to compile is switched off for the session.
		if (!allFailed.isEmpty())
			LOG.warn("GalneFen is running with {} effect(s) DISABLED because their shaders did not compile: {}",
				allFailed.size(), String.join(", ", allFailed));
	}

	/**
	 * Compile every GalneFen pipeline and (re)insert each into the current {@link PipelineCache}.
	 *
	 * @return {@code [compiled, failed]}. A pipeline that fails to compile is never inserted, and is marked
	 *     broken when {@code markBroken} is set.
	 */
	public static int[] registerPipelines(boolean markBroken) {
		// Pull the cache and shader source through the mixin accessors.
		PipelineCache cache = RenderSystemAccessor.galnefen$currentPipelineCache();
		// The cache only exists once the shader manager has applied. Callers on the activate and
		// reload paths turn this exception into a fallback to vanilla rendering.
		if (cache == null) throw new IllegalStateException("no pipeline cache yet (ShaderManager has not applied)");
		ShaderSource source = ((PipelineCacheAccessor) cache).galnefen$shaderSource();
		GpuDevice gpu = RenderSystem.getDevice();

		int compiled = 0, failed = 0;
		// Submit every compile first, then join, so the pipelines compile concurrently.
		RenderPipeline[] all = GalneFenPipelines.all();
		List<CompletableFuture<CompiledRenderPipeline.Pending>> futures = submitAll(gpu, all, source);
		for (int i = 0; i < all.length; i++) {
			RenderPipeline pipeline = all[i];
			CompiledRenderPipeline compiledPipeline = null;
			try {
				// A null list means parallel compile is off. Each pipeline then compiles inline on
				// this thread through Runnable::run, in the same order.
				CompiledRenderPipeline.Pending pending = futures != null
					? futures.get(i).join()
					: gpu.compilePipeline(pipeline, source, Runnable::run).join();
				// A null Pending is counted as a failure below, the same as a thrown exception.
				compiledPipeline = pending == null ? null : pending.finishCompile();
			} catch (RuntimeException t) {
				// Keep going; log the real cause, not the CompletionException wrapper.
				Throwable cause = (t instanceof CompletionException && t.getCause() != null) ? t.getCause() : t;
				LOG.error("Pipeline {} threw while compiling: {}", pipeline.getLocation(), cause.toString());
			}
			// A pipeline that came back closed is treated as failed, so the cache only ever
			// receives open pipelines.
			if (compiledPipeline == null || compiledPipeline.isClosed()) {
				failed++;
				if (markBroken) {
					LOG.error("Pipeline {} failed to compile (see the Minecraft log above for the reason)", pipeline.getLocation());
					PipelineStatus.markBroken(pipeline);
				}
				continue;
			}
			// Only successful compiles are inserted. A failed one leaves whatever entry the cache
			// already held for that pipeline.
			cache.insert(pipeline, compiledPipeline);
			compiled++;
		}
		return new int[] {compiled, failed};
	}

	/**
	 * Use a dedicated daemon compile pool for {@link #submitAll} instead of the shared background executor.
	 * On unless {@code -Dgalnefen.compileOwnPool=false}.
	 */
	private static final boolean COMPILE_OWN_POOL = !"false".equals(System.getProperty("galnefen.compileOwnPool"));
	/** Lazily created daemon pool when {@link #COMPILE_OWN_POOL} is on. */
	private static ExecutorService compilePool;

	/** The {@code Executor} handed to {@code compilePipeline}. */
	private static synchronized java.util.concurrent.Executor compileExecutor() {
		// With the own pool turned off, compiles share the game's background executor. The method
		// is synchronized so two callers cannot both create the pool.
		if (!COMPILE_OWN_POOL) return Util.backgroundExecutor();
		if (compilePool == null) {
			// Pool size is half the cores, clamped to 2..8. For example, 10 cores gives 5 threads,
			// 2 cores gives 2 (not 1), and 32 cores gives 8.
			int n = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
			AtomicInteger seq = new AtomicInteger();
			compilePool = Executors.newFixedThreadPool(n, r -> {
				Thread t = new Thread(r, "GalneFen-Compile-" + seq.incrementAndGet());
				// Daemon threads so an idle compile pool never keeps the JVM alive after the game
				// quits.
				t.setDaemon(true);
				return t;
			});
		}
		return compilePool;
	}

	/** Submit the compiles in parallel; off with {@code -Dgalnefen.parallelCompile=false}. */
	public static final boolean PARALLEL_COMPILE = !"false".equals(System.getProperty("galnefen.parallelCompile"));

	/**
	 * Submit all compiles and return the futures in pipeline order, for the caller to join.
	 * {@code null} when parallel compile is disabled.
	 */
	public static List<CompletableFuture<CompiledRenderPipeline.Pending>> submitAll(
			GpuDevice gpu, RenderPipeline[] pipelines, ShaderSource source) {
		if (!PARALLEL_COMPILE) return null;
		List<CompletableFuture<CompiledRenderPipeline.Pending>> futures = new ArrayList<>();
		java.util.concurrent.Executor executor = compileExecutor();
		for (RenderPipeline p : pipelines) {
			try {
				futures.add(gpu.compilePipeline(p, source, executor));
			} catch (RuntimeException t) {
				// A failed future keeps the list index-aligned with the pipeline array. The join
				// loop relies on futures.get(i) belonging to all[i].
				futures.add(CompletableFuture.failedFuture(t)); // surfaces as a join() failure -> failed count
			}
		}
		return futures;
	}

	/** Mark failures broken on a reload; off with {@code -Dgalnefen.reloadMarksBroken=false}. */
	private static final boolean RELOAD_MARKS = !"false".equals(System.getProperty("galnefen.reloadMarksBroken"));

	/**
	 * Rescan the active packs for labPBR data before pipelines are registered, and rebuild the pipelines
	 * if the build-time choice does not match what the packs now call for.
	 */
	private static void rescanLabPbr() {
		try {
			// A failed scan is only logged. The wanted/built comparison below still runs on
			// whatever state LabPbrMaps holds.
			LabPbrMaps.rescan(net.minecraft.client.Minecraft.getInstance().getResourceManager());
		} catch (RuntimeException e) {
			LOG.warn("labpbr: resource pack scan failed: {}", e.toString());
		}
		boolean wanted = GalneFenPipelines.labpbrMapsWanted();
		if (wanted != GalneFenPipelines.labpbrMapsBuilt()) {
			// Logs the flag change as 0 -> 1 when maps are now wanted, or 1 -> 0 when they are
			// not.
			LOG.info("labpbr: LABPBR_MAPS {} -> {}; rebuilding the pipelines",
				wanted ? 0 : 1, wanted ? 1 : 0);
			GalneFenPipelines.rebuild();
		}
	}

	/** Re-insert the compiled pipelines into the pipeline cache after a resource reload. */
	public static void reinsertPipelines() {
		// Nothing to re-register unless the renderer is running.
		if (!active) return;
		try {
			rescanLabPbr();
			int[] counts = registerPipelines(RELOAD_MARKS);
			LOG.info("Re-registered {} pipelines after a resource reload ({} failed)", counts[0], counts[1]);
			// Core pipelines are only rechecked when reload marking is on, since usable() reflects
			// failures only through markBroken.
			if (RELOAD_MARKS && counts[1] > 0) {
				// A reload that breaks a core pipeline means the renderer can no longer draw: turn the pack off.
				for (RenderPipeline p : GalneFenPipelines.core()) {
					if (!PipelineStatus.usable(p)) {
						// Stops at the first broken core pipeline. disableAfterFailure shuts the
						// renderer down.
						disableAfterFailure("core pipeline " + p.getLocation() + " did not compile after a resource reload", null);
						return;
					}
				}
				// Broken LOD pipelines turn extended distance off.
				LodRenderer.pipelinesBroken |= !PipelineStatus.usable(GalneFenPipelines.LOD_TERRAIN)
					|| !PipelineStatus.usable(GalneFenPipelines.LOD_TERRAIN_CUTOUT);
			}
		} catch (RuntimeException ex) {
			disableAfterFailure("could not re-register pipelines after a resource reload", ex);
		}
	}

	/** Fall back to vanilla rendering for the session and record the reason. */
	public static void disableAfterFailure(String reason, Throwable cause) {
		LOG.error("GalneFen disabled: {}", reason, cause);
		shutdown();
		disabled = true;
		noteFailure(reason);
	}

	/** Show one system toast per session when the pack turns itself off. */
	private static final boolean FAILURE_NOTICE = !"false".equals(System.getProperty("galnefen.failureNotice"));
	private static @org.jspecify.annotations.Nullable String lastFailure;
	private static long lastFailureAt;
	private static boolean failureToastShown;

	public static @org.jspecify.annotations.Nullable String lastFailure() { return lastFailure; }
	public static long lastFailureAt() { return lastFailureAt; }

	/** Record why the pack is not rendering and surface one toast. */
	public static void noteFailure(String reason) {
		// The reason and time are always recorded, even when the toast is suppressed.
		lastFailure = reason;
		lastFailureAt = System.currentTimeMillis();
		// At most one toast until reload() resets failureToastShown.
		if (!FAILURE_NOTICE || failureToastShown) return;
		failureToastShown = true;
		try {
			// The body is capped at 90 characters. A 120-character reason becomes its first 87
			// characters plus "...", which is 90 in total.
			String body = reason.length() > 90 ? reason.substring(0, 87) + "..." : reason;
			net.minecraft.client.gui.components.toasts.SystemToast.addOrUpdate(
				net.minecraft.client.Minecraft.getInstance().gui.toastManager(),
				net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PACK_LOAD_FAILURE,
				net.minecraft.network.chat.Component.literal("Rockstar Shaders stopped"),
				net.minecraft.network.chat.Component.literal(body));
		} catch (RuntimeException ex) {
			LOG.debug("failure notice not shown: {}", ex.toString());
		}
	}

	/** Why Rockstar Shaders is not rendering right now, or {@code null} when it is active. */
	public static @org.jspecify.annotations.Nullable String offReason() {
		// Checks follow the same order as activate(), so the reported reason is the first one that
		// blocks it.
		if (active) return null;
		if (!GalneFenConfig.get().enabled) return "off";
		if (!ON_MAC) return "not on macOS";
		String conflict = conflictingMod();
		if (conflict != null) return conflict + " installed";
		if (lastFailure != null) return "stopped (" + lastFailure + ")";
		// The device check comes first because GalneFenCaps is only queried once a device
		// exists.
		if (RenderSystem.tryGetDevice() != null && !GalneFenCaps.get().vulkan) return "needs Vulkan";
		return "starting";
	}

	/**
	 * Shut the renderer down and rebuild the pipelines on the client thread, clearing the disabled state so
	 * {@link #activate} runs again.
	 */
	public static void reload() {
		// Queued onto the client thread, so the shutdown and rebuild do not run on the caller's
		// thread.
		net.minecraft.client.Minecraft.getInstance().execute(() -> {
			LOG.info("GalneFen reload: rebuilding pipelines (generation {} -> {})",
				GalneFenPipelines.generation(), GalneFenPipelines.generation() + 1);
			shutdown();
			GalneFenPipelines.rebuild();
			// Clear the disabled flag so activate() runs again.
			disabled = false;
			lastFailure = null;
			// Lets a failure after the reload show its own toast.
			failureToastShown = false;
			// Clear the ray-tracing failure too, unless -Dgalnefen.rt.retryOnReload=false.
			if (!"false".equals(System.getProperty("galnefen.rt.retryOnReload")))
				dev.galnefen.client.rt.RtShadow.clearFailure();
		});
	}

	private static void registerKeybind() {
		net.minecraft.client.KeyMapping open = KeyMappingHelper.registerKeyMapping(
			new net.minecraft.client.KeyMapping("key.galnefen.settings",
				com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD, com.mojang.blaze3d.platform.InputConstants.KEY_K,
				net.minecraft.client.KeyMapping.Category.MISC));
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// Draining in a loop handles several queued presses in one tick. The screen only opens
			// when no other screen is showing.
			while (open.consumeClick()) {
				if (mc.gui.screen() == null) mc.gui.setScreen(new GalneFenOptionsScreen(null));
			}
			// Runs every client tick alongside the key check.
			checkMipmapLevels(mc);
		});
	}

	/** Last mipmap-level setting we checked, so the warning fires once per change. */
	private static int mipmapLevelsSeen = -1;
	/** Warn when the mipmap level is below 4. */
	private static final boolean MIPMAP_WARN = !"false".equals(System.getProperty("galnefen.mipmapWarn"));
	private static boolean backendPromptShown;

	/** Reads the vanilla mipmap-level setting each client tick and logs a warning on a change to below 4. */
	private static void checkMipmapLevels(net.minecraft.client.Minecraft mc) {
		// mc.options can be null early in startup. The check waits for it.
		if (!MIPMAP_WARN || mc.options == null) return;
		int now = mc.options.mipmapLevels().get();
		// mipmapLevelsSeen starts at -1, so the first tick always checks. After that the warning
		// fires only when the value changes.
		if (now == mipmapLevelsSeen) return;
		mipmapLevelsSeen = now;
		if (now < 4) LOG.warn("Mipmap Levels is {}: below 4, the glowing texels of lamps and other"
			+ " derived emission are picked from a few texels near each sprite's centre and may light"
			+ " wrongly. Video Settings > Mipmap Levels 4 is what the pack is tuned for.", now);
	}

	/**
	 * True on macOS, the only platform Rockstar Shaders is built for. A developer can set
	 * {@code -Dgalnefen.forceNonMac=true} to run it anyway.
	 */
	static final boolean ON_MAC = Boolean.getBoolean("galnefen.forceNonMac")
		|| System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
	private static boolean nonMacLogged;
	/**
	 * On by default: at the title screen, explain when Vulkan did not start instead of prompting again.
	 * {@code -Dgalnefen.backendPromptChecks=false} turns these checks off.
	 */
	private static final boolean BACKEND_CHECKS =
		!"false".equals(System.getProperty("galnefen.backendPromptChecks"));

	/** The recorded reason Vulkan could not start, or null when none was recorded or it cannot be read. */
	private static @org.jspecify.annotations.Nullable String vulkanFailure(net.minecraft.client.Minecraft mc) {
		try {
			com.mojang.renderpearl.api.device.BackendCreationException bce =
				((dev.galnefen.client.mixin.MinecraftBackendAccessor) mc).galnefen$backendCreationException();
			if (bce == null) return null;
			String reason = String.valueOf(bce.getReason());
			// Missing capabilities are appended only when the list is present and non-empty.
			if (bce.getMissingCapabilities() != null && !bce.getMissingCapabilities().isEmpty())
				reason += ": missing " + String.join(", ", bce.getMissingCapabilities());
			return reason;
		} catch (RuntimeException | LinkageError ex) {
			return null;
		}
	}

	/**
	 * Vulkan is the only backend that can run Rockstar Shaders. Once per session, on the title screen, ask
	 * whether to switch the saved API to Vulkan and quit. "Not now" is remembered so it is not asked again.
	 */
	private static void registerBackendPrompt() {
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (backendPromptShown) return;
			// Skipped under Autopilot so automated runs never block on a dialog.
			if (Autopilot.enabled()) return; // automated runs have no one to answer
			if (!ON_MAC) return;
			if (!(mc.gui.screen() instanceof net.minecraft.client.gui.screens.TitleScreen)) return;
			GalneFenConfig cfg = GalneFenConfig.get();
			if (!cfg.enabled || cfg.backendPromptDismissed) return; // off, or already asked and refused
			// backendPromptShown is not set yet, so the check retries next tick once the device is
			// open.
			if (RenderSystem.tryGetDevice() == null) {
				return; // do NOT mark shown yet: retry next tick, once the device is open
			}
			// Marked before any branch, so at most one dialog or check runs per session.
			backendPromptShown = true;
			if (GalneFenCaps.get().vulkan) {
				// The switch took. Clear the pending flag.
				if (cfg.vulkanSwitchRequestedAt != 0L) { cfg.vulkanSwitchRequestedAt = 0L; cfg.save(); }
				return;
			}
			// Vulkan failed to start: a recorded reason, or a requested switch that started on another
			// backend again. Say so once and stop asking.
			String vulkanFailure = BACKEND_CHECKS ? vulkanFailure(mc) : null;
			if (BACKEND_CHECKS && (vulkanFailure != null
					|| (cfg.vulkanSwitchRequestedAt != 0L
						&& mc.options.preferredGraphicsBackend().get() == net.minecraft.client.PreferredGraphicsApi.VULKAN))) {
				// Read before the field is cleared, so the alert can say the switch did not take
				// last time.
				boolean pending = cfg.vulkanSwitchRequestedAt != 0L;
				cfg.vulkanSwitchRequestedAt = 0L;
				// The dismissal is saved so later launches do not prompt into the same failure.
				cfg.backendPromptDismissed = true; // do not re-prompt into the same failure every launch
				cfg.save();
				String reason = vulkanFailure != null ? vulkanFailure
					: "the game started on " + GalneFenCaps.get().backendName + " again";
				LOG.warn("GalneFen: Vulkan is not available ({}); the pack stays off", reason);
				// The title screen is restored when the alert closes.
				net.minecraft.client.gui.screens.Screen prior = mc.gui.screen();
				mc.gui.setScreen(new net.minecraft.client.gui.screens.AlertScreen(
					() -> mc.gui.setScreen(prior),
					net.minecraft.network.chat.Component.literal("Rockstar Shaders is off"),
					net.minecraft.network.chat.Component.literal((pending
						? "Vulkan did not start last time"
						: "Vulkan cannot start on this Mac") + " (" + reason
						+ "). Rockstar Shaders needs Vulkan, so it stays off. See logs/latest.log.")));
				return;
			}
			var pref = mc.options.preferredGraphicsBackend();
			// The saved option is already Vulkan but another backend runs. Prompting again would
			// offer a change that does nothing.
			if (pref.get() == net.minecraft.client.PreferredGraphicsApi.VULKAN) {
				// The options say Vulkan but the running backend is not: do not ask again.
				LOG.warn("GalneFen: options ask for Vulkan but the game is running on {}", GalneFenCaps.get().backendName);
				return;
			}
			net.minecraft.client.gui.screens.Screen prior = mc.gui.screen();
			LOG.info("GalneFen: running on {}; asking at the title screen to switch to Vulkan", GalneFenCaps.get().backendName);
			mc.gui.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
				if (yes) {
					pref.set(net.minecraft.client.PreferredGraphicsApi.VULKAN);
					mc.options.save();
					// Recorded before stop(), so the next start can tell whether the switch took.
					cfg.vulkanSwitchRequestedAt = System.currentTimeMillis();
					cfg.save();
					LOG.info("GalneFen: graphics API set to Vulkan; quitting so the next start uses it");
					mc.stop();
				} else {
					// "Not now" is persisted, so the prompt never returns until the config flag is
					// reset.
					cfg.backendPromptDismissed = true;
					cfg.save();
					mc.gui.setScreen(prior);
				}
			}, net.minecraft.network.chat.Component.literal("Rockstar Shaders needs the Vulkan graphics API"),
				net.minecraft.network.chat.Component.literal(
					"The game is running on " + GalneFenCaps.get().backendName + ", where Rockstar Shaders cannot"
						+ " render. Switch Options > Video Settings > Graphics API to Vulkan and quit now? Start the"
						+ " game again afterwards. (\"Not now\" keeps the game as it is; the pack stays off until the"
						+ " API is Vulkan.)"),
				net.minecraft.network.chat.Component.literal("Switch to Vulkan and quit"),
				net.minecraft.network.chat.Component.literal("Not now")));
		});
	}

	public static void shutdown() {
		active = false;
		// The field is nulled after close so a repeated shutdown() does not close the renderer
		// twice.
		if (renderer != null) { renderer.close(); renderer = null; }
		// Caps are reset so the next activate() reads the capabilities again.
		GalneFenCaps.reset();
	}
}

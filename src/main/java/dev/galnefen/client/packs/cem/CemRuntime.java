package dev.galnefen.client.packs.cem;

import dev.galnefen.client.packs.entity.EntityFacts;
import dev.galnefen.client.packs.entity.FactsHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.parrot.ParrotModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ParrotRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.MoonPhase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Entity Models: applies OptiFine/CEM .jem models onto the baked
 * vanilla model parts.
 *
 * <p>CemBuilder applies the .jem onto the baked vanilla part tree and returns
 * a CemRig, which is kept per root part and animated after the vanilla
 * setupAnim has run.
 */
public final class CemRuntime {
	private static final Logger LOG = LoggerFactory.getLogger("GalneFen/CEM");
	/**
	 * Keyed weakly by root part, so a rig goes away once its baked part tree is no longer
	 * reachable; all access goes through the synchronized wrapper.
	 */
	private static final Map<ModelPart, CemRig> RIGS = Collections.synchronizedMap(new WeakHashMap<>());
	private static long lastNanos;

	private CemRuntime() {
	}

	/**
	 * Whether CEM may run, evaluated live. Off when the
	 * {@code galnefen.cem} system property is "false", when the hook
	 * check found missing hooks, or when Entity Model Features is installed -
	 * unless the property is "true".
	 */
	public static boolean enabled() {
		String cem = System.getProperty("galnefen.cem");
		if ("false".equals(cem)) {
			return false;
		}
		if (hooksIncomplete) {
			return false;
		}
		// "true" forces CEM on even with Entity Model Features present; any other value, or none,
		// defers to it.
		if (!"true".equals(cem) && EMF_LOADED) {
			// The flag is not set atomically, so two threads could both log the message once; it
			// is only a log line.
			if (!emfLogged) {
				emfLogged = true;
				LOG.info("CEM: Entity Model Features is installed; leaving custom entity models to it");
			}
			return false;
		}
		return true;
	}

	/** True when Entity Model Features is present; read by enabled() live. */
	private static final boolean EMF_LOADED =
			FabricLoader.getInstance().isModLoaded("entity_model_features");
	private static volatile boolean emfLogged;

	/**
	 * Called right after a root part finishes baking. Applies the first .jem
	 * found for the layer and registers its rig for the root; a failure is
	 * logged and the vanilla model kept.
	 */
	public static void onBake(ModelLayerLocation layer, ModelPart root) {
		// Recorded before the enabled check so the hook check sees bakes even while CEM is off.
		seenBake = true;
		if (!enabled() || root == null) {
			return;
		}
		try {
			ResourceManager rm = Minecraft.getInstance().getResourceManager();
			// Names are tried in order and the first .jem that loads wins; a .jem that fails to
			// build still ends the search, so later names are never tried.
			for (String name : CemNames.jemNamesFor(layer)) {
				JemFile jem = CemLibrary.get(rm, name);
				if (jem == null) {
					continue;
				}
				CemRig rig = CemBuilder.apply(name, jem, root);
				if (rig != null) {
					rig.texture = CemLibrary.texture(jem, jem.texture);
					RIGS.put(root, rig);
				}
				return;
			}
		} catch (RuntimeException e) {
			LOG.warn("CEM: customising {} failed, vanilla model kept: {}", layer, e.toString());
		}
	}

	/**
	 * After the vanilla model's own setupAnim has run, apply the pack's CEM
	 * animation on top. For root parts with no rig this returns immediately.
	 */
	public static void afterSetupAnim(ModelPart root, Object renderState) {
		// Cheap early exit that keeps the per-frame cost near zero when no pack supplies models or
		// the hooks were found incomplete.
		if (RIGS.isEmpty() || hooksIncomplete) {
			return;
		}
		CemRig rig = RIGS.get(root);
		if (rig == null) {
			return;
		}
		if (ANIMATED.add(rig.name)) {
			LOG.info("CEM {}: animating", rig.name);
		}
		// Advance the clock here when frameStart has not run recently.
		if (ANIM_CLOCK) {
			long now = System.nanoTime();
			// Only when frameStart has been silent for more than 0.25 s does this call drive the
			// clock. It ticks on a new partial tick, or after 50 ms have passed with the same one,
			// so many models per frame do not tick many times.
			if (now - hookNanos > 250_000_000L) {
				float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
				if (partial != lastPartial || now - lastNanos > 50_000_000L) {
					tick(partial);
				}
			}
		}
		EntityFacts f = renderState instanceof EntityRenderState e
				? ((FactsHolder) e).galnefen$facts() : null;
		boolean shoulder = false;
		// No usable captured facts: synthesise them from the render state.
		if (SYNTHETIC && (f == null || !f.valid)) {
			if (renderState instanceof LivingEntityRenderState li) {
				f = new EntityFacts();
				f.valid = true;
				shoulder = renderState instanceof ParrotRenderState pstate
						&& pstate.pose == ParrotModel.Pose.ON_SHOULDER;
				// Shoulder parrots get one fixed seed so their random choice never changes. Other
				// entities are seeded by the render-state identity, which holds only while that
				// state object is reused.
				f.seed = shoulder ? 6001133731241542994L : System.identityHashCode(renderState);
				f.child = li.isBaby;
				f.age = li.ageInTicks;
				f.posX = li.x;
				f.posY = li.y;
				f.posZ = li.z;
			} else if ((renderState instanceof BlockEntityRenderState ? renderState : blockEntityOf(renderState))
					instanceof BlockEntityRenderState bs && bs.blockPos != null) {
				f = new EntityFacts();
				f.valid = true;
				// The XOR keeps block seeds apart from seeds made from raw positions; the same
				// block position always gives the same seed.
				f.seed = bs.blockPos.asLong() ^ 0x424c4f434b454e54L;
				f.posX = bs.blockPos.getX();
				f.posY = bs.blockPos.getY();
				f.posZ = bs.blockPos.getZ();
				ClientLevel lvl = Minecraft.getInstance().level;
				// Block entities have no age of their own, so the game time within the 24000-tick
				// day stands in for it; the value is 0 with no level loaded.
				f.age = lvl != null ? lvl.getGameTime() % 24000 : 0;
			}
		}
		// Exposed to the is_on_shoulder variable while the rig animates.
		CemContext.onShoulder = shoulder;
		// Take limb, head, body, age and position values from the vanilla
		// living render state.
		if (f != null && STATE_WALK && renderState instanceof LivingEntityRenderState li) {
			f.limbSwing = li.walkAnimationPos;
			f.limbSpeed = Math.min(1.0f, li.walkAnimationSpeed);
			f.headYaw = li.yRot;
			f.headPitch = li.xRot;
			f.bodyYaw = li.bodyRot;
			f.age = li.ageInTicks;
			f.posX = li.x;
			f.posY = li.y;
			f.posZ = li.z;
		}
		rig.animate(f);
		// Reset so a later rig that is not on a shoulder never sees a stale 1.
		CemContext.onShoulder = false;
	}

	/** The block entity whose block-entity model is currently submitting. */
	public static void submittingBlockEntity(Object blockEntity) {
		submittingBe = BE_SLOT ? blockEntity : null;
	}

	/**
	 * Remember which block entity {@code key} was created for while it is
	 * submitting. A key seen for two different block entities is marked
	 * ambiguous (see {@link #blockEntityOf}).
	 */
	public static void noteModelState(Object key) {
		Object be = submittingBe;
		if (key == null || be == null || RIGS.isEmpty()) {
			return;
		}
		// First writer wins. A second, different block entity for the same key turns the entry
		// into AMBIGUOUS for the rest of the tick.
		Object seen = BE_OF.putIfAbsent(key, be);
		if (seen != null && seen != be) {
			BE_OF.put(key, AMBIGUOUS);
		}
	}

	/** The block entity a render state was spawned for, when unambiguous. */
	private static Object blockEntityOf(Object key) {
		if (key == null || BE_OF.isEmpty()) {
			return null;
		}
		Object be = BE_OF.get(key);
		return be == AMBIGUOUS ? null : be;
	}

	/**
	 * Tracks the submitting block entity for {@link #noteModelState}. Off with
	 * {@code -Dgalnefen.cem.blockEntitySlot=false}.
	 */
	private static final boolean BE_SLOT = !"false".equals(System.getProperty("galnefen.cem.blockEntitySlot"));
	/** A key shared by several block entities: never attributable. */
	private static final Object AMBIGUOUS = new Object();

	/** Key -> block entity, by identity; cleared every tick. */
	private static final Map<Object, Object> BE_OF = new IdentityHashMap<>();
	/**
	 * Plain static with no synchronization: it is written and read on the render thread between
	 * submit calls.
	 */
	private static Object submittingBe;

	/** Synthesise facts from the render state when none were captured. */
	private static final boolean SYNTHETIC =
			!"false".equals(System.getProperty("galnefen.cem.synthetic"));

	/**
	 * The texture the rig of this root part should draw with, or null to keep
	 * the model's own.
	 */
	public static Identifier textureFor(ModelPart root) {
		if (RIGS.isEmpty()) {
			return null;
		}
		CemRig rig = RIGS.get(root);
		return rig != null ? rig.texture : null;
	}

	/**
	 * Fill limb_swing/speed/yaw/pitch from the vanilla LivingEntityRenderState
	 * in afterSetupAnim.
	 */
	private static final boolean STATE_WALK =
			!"false".equals(System.getProperty("galnefen.cem.stateWalk"));

	/** Nanos of the last frameStart call. */
	private static volatile long hookNanos;

	/** Alternative frame hook: ticks the clock only when frameStart has gone stale. */
	public static void beginFrame(float gt) {
		// Within 250 ms of frameStart the clock is left alone, so it never advances twice in a
		// frame.
		if (System.nanoTime() - hookNanos < 250_000_000L) {
			// frameStart already ticked recently.
			return;
		}
		tick(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
	}

	/** Hook-owned frame start: called before any rendering this frame. */
	public static void frameStart() {
		hookNanos = System.nanoTime();
		checkHooks();
		tick(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
	}

	private static void tick(float partialTick) {
		long now = System.nanoTime();
		// The previous frame's key->block-entity links are stale.
		BE_OF.clear();
		lastPartial = partialTick;
		if (lastNanos != 0L) {
			// Seconds since the last tick, capped at 0.25. The first tick leaves frameTime
			// untouched. Example: a 16.7 ms gap gives about 0.0167.
			CemContext.frameTime = Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
		}
		lastNanos = now;
		CemContext.frameCounter = OF_CLOCK
				? (CemContext.frameCounter + 1) % 27720 : CemContext.frameCounter + 1;
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null) {
			long t = level.getOverworldClockTime();
			CemContext.worldTime = level.getGameTime() % (OF_CLOCK ? 27720L : 240000L) + partialTick;
			CemContext.dayTime = OF_CLOCK
					? Math.floorMod(t, 24000L) + partialTick
					: CemContext.worldTime % 24000;
			CemContext.dayCount = Math.floorDiv(t, 24000L);
			// Example: clock time 50000 is day 2, and 2 mod MoonPhase.COUNT gives the phase;
			// floorMod keeps negative times in range.
			CemContext.moonPhase = (int) Math.floorMod(t / 24000L, (long) MoonPhase.COUNT);
		}
	}

	/**
	 * After 600 frames in a world, check which hooks have fired; if one is
	 * missing, turn CEM off and log it. Off with
	 * -Dgalnefen.cem.hookCheck=false.
	 */
	private static final boolean HOOK_CHECK =
			!"false".equals(System.getProperty("galnefen.cem.hookCheck"));
	private static volatile boolean seenBake, seenReload, seenLiving, seenFeature,
			hooksIncomplete, hooksDecided, seenFeatureLiving;
	private static int worldFrames;

	private static void checkHooks() {
		if (!HOOK_CHECK || hooksDecided || Minecraft.getInstance().level == null) {
			return;
		}
		// Checked only after 600 frames in a world, so slow first loads are not mistaken for
		// missing hooks. The count restarts after each check until a decision is made.
		if (++worldFrames < 600) {
			return;
		}
		worldFrames = 0;
		// The first missing hook in this order is reported. A prepareModel gap is blamed only once
		// living renders were seen, and the living submit hook only once a living state reached
		// the feature hook.
		String missing = !seenBake ? "bakeLayer"
				: !seenReload ? "EntityModelSet.<init>"
				: seenLiving && !seenFeature ? "ModelFeatureRenderer.prepareModel"
				: seenFeature && !seenLiving && seenFeatureLiving ? "LivingEntityRenderer.submit" : null;
		if (missing != null) {
			// Turn the whole overlay off rather than run it half-wired.
			hooksIncomplete = true;
			hooksDecided = true;
			LOG.warn("CEM hooks incomplete ({} did not apply), CEM off", missing);
		} else if (seenLiving && seenFeature) {
			hooksDecided = true;
		}
	}

	/**
	 * Let afterSetupAnim tick the clock when frameStart has gone stale. Off
	 * with -Dgalnefen.cem.animClock=false.
	 */
	private static final boolean ANIM_CLOCK =
			!"false".equals(System.getProperty("galnefen.cem.animClock"));
	/** Last partial tick; NaN until the first tick. */
	private static float lastPartial = Float.NaN;

	/**
	 * Frame clock mode. true (default): frame_counter and time wrap at 27720
	 * and day_time comes from the overworld clock. false: time wraps at 240000
	 * and day_time is time modulo 24000. Set with
	 * -Dgalnefen.cem.optifineClock.
	 */
	private static final boolean OF_CLOCK =
			!"false".equals(System.getProperty("galnefen.cem.optifineClock"));

	/** Resource reload: marks the reload hook seen and drops cached .jem files. */
	public static void onReload() {
		seenReload = true;
		CemLibrary.invalidate();
	}

	// Keys already logged once.
	private static final Set<String> ANIMATED = ConcurrentHashMap.newKeySet();
	private static final Set<String> HOOKS = ConcurrentHashMap.newKeySet();

	/** Hook observed firing; {@code galnefen.cem.hooks=true} logs it. */
	public static void hookSeen(String kind, Object model, Object state) {
		if (kind.equals("living")) {
			seenLiving = true;
		} else if (kind.equals("feature")) {
			seenFeature = true;
			if (state instanceof LivingEntityRenderState) {
				seenFeatureLiving = true;
			}
		}
		if (!Boolean.getBoolean("galnefen.cem.hooks")) {
			return;
		}
		// Assumes every hooked model is a Model; this cast runs only when hook logging is on.
		Model m = (Model) model;
		String key = kind + ":" + model.getClass().getSimpleName();
		if (HOOKS.add(key)) {
			LOG.info("CEM hook {} model {} rig={}", kind, model.getClass().getSimpleName(),
					RIGS.get(m.root()) != null);
		}
	}
}

/*
 * Maps CEM animation variable names to expression nodes that read their value each time they are
 * evaluated, not when they are built. Most nodes read the current CemContext facts or frame clock;
 * a few read the local player or the random-texture rules. A node built once therefore follows
 * whatever facts and clock are current at evaluation, and CemContext.facts must be non-null by
 * then for the nodes that read it.
 */
package dev.galnefen.client.packs.cem;

import dev.galnefen.client.packs.entity.RandomTextures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * CEM animation expression variables bound from the current EntityFacts and
 * the CemContext frame clock.
 */
final class CemVariables {
	/**
	 * Any value but "false" for galnefen.cem.modelRules, including leaving it unset, turns this
	 * on; when off, rule_index always uses the seed-derived index.
	 */
	private static final boolean MODEL_RULES =
			!"false".equals(System.getProperty("galnefen.cem.modelRules"));

	private CemVariables() {
	}

	/**
	 * The node reading variable {@code name}, or null when the name is not
	 * a known variable.
	 */
	static CemExpr.Node entity(String name) {
		// A switch on a String throws NullPointerException for a null name, so callers must pass a
		// non-null name; an unrecognised name falls through to default and yields null.
		switch (name) {
			case "limb_swing":
				return () -> CemContext.facts.limbSwing;
			case "limb_speed":
				return () -> CemContext.facts.limbSpeed;
			case "age":
				return () -> CemContext.facts.age;
			case "time":
				return () -> CemContext.worldTime;
			case "day_time":
				return () -> CemContext.dayTime;
			case "day_count":
				return () -> CemContext.dayCount;
			case "moon_phase":
				return () -> CemContext.moonPhase;
			case "frame_time":
				return () -> CemContext.frameTime;
			case "frame_counter":
				return () -> CemContext.frameCounter;
			case "head_yaw":
				return () -> CemContext.facts.headYaw;
			case "head_pitch":
				return () -> CemContext.facts.headPitch;
			case "body_yaw":
				return () -> CemContext.facts.bodyYaw;
			case "health":
				return () -> CemContext.facts.health;
			case "max_health":
				return () -> CemContext.facts.maxHealth;
			case "hurt_time":
				return () -> CemContext.facts.hurtTime;
			case "death_time":
				return () -> CemContext.facts.deathTime;
			case "swing_progress":
				return () -> CemContext.facts.swingProgress;
			// entity position; rot_x/rot_y are the entity's pitch and yaw
			case "pos_x":
				return () -> (float) CemContext.facts.posX;
			case "pos_y":
				return () -> (float) CemContext.facts.posY;
			case "pos_z":
				return () -> (float) CemContext.facts.posZ;
			case "rot_x":
				return () -> CemContext.facts.pitch;
			case "rot_y":
				return () -> CemContext.facts.yaw;
			case "dimension":
				return () -> CemContext.facts.dimension;
			case "id":
				return () -> CemContext.facts.entityId;
			// Random-entity rule index: the model rule matched for this rig's
			// texture when there is one, else the index derived from the seed.
			case "rule_index":
				// Evaluated per call, so the index follows the rig and texture current at that
				// moment.
				return () -> {
					int m = MODEL_RULES ? RandomTextures.modelRule(
							CemContext.rig, CemContext.facts.texture) : -1;
					// A negative model rule means none matched (and -1 is forced when MODEL_RULES
					// is off), so the seed decides instead.
					return m >= 0 ? m : RandomTextures.ruleIndex(CemContext.facts.seed);
				};
			// position of the local player
			case "player_pos_x":
				return () -> playerPos(0);
			case "player_pos_y":
				return () -> playerPos(1);
			case "player_pos_z":
				return () -> playerPos(2);
			// boolean facts as 1/0
			case "is_alive":
				// Derived from health rather than a stored flag: health 0, any negative value or
				// NaN all give 0.
				return () -> CemContext.facts.health > 0.0f ? 1.0f : 0.0f;
			case "is_on_ground":
				return () -> toFloat(CemContext.facts.onGround);
			case "is_in_water":
				return () -> toFloat(CemContext.facts.inWater);
			case "is_in_lava":
				return () -> toFloat(CemContext.facts.inLava);
			case "is_wet":
				return () -> toFloat(CemContext.facts.wet);
			case "is_burning":
				return () -> toFloat(CemContext.facts.burning);
			case "is_sneaking":
				return () -> toFloat(CemContext.facts.sneaking);
			case "is_sprinting":
				return () -> toFloat(CemContext.facts.sprinting);
			case "is_riding":
				return () -> toFloat(CemContext.facts.riding);
			case "is_ridden":
				return () -> toFloat(CemContext.facts.ridden);
			case "is_child":
				return () -> toFloat(CemContext.facts.child);
			case "is_tamed":
				return () -> toFloat(CemContext.facts.tamed);
			case "is_sitting":
				return () -> toFloat(CemContext.facts.sitting);
			case "is_hurt":
				return () -> toFloat(CemContext.facts.hurt);
			case "is_invisible":
				return () -> toFloat(CemContext.facts.invisible);
			case "is_aggressive":
				return () -> toFloat(CemContext.facts.aggressive);
			case "is_glowing":
				return () -> toFloat(CemContext.facts.glowing);
			case "is_on_shoulder":
				// CemRuntime sets this flag only around a rig's animate call and resets it
				// afterwards, so outside that call it reads 0.
				return () -> CemContext.onShoulder ? 1.0f : 0.0f;
			// Known variables without a source here: always 0.
			case "is_in_gui":
			case "is_in_hand":
			case "is_in_item_frame":
			case "is_on_head":
			case "is_first_person_hand":
			case "is_paused":
				// These names are accepted so expressions using them still resolve, but they
				// always evaluate to 0.
				return () -> 0.0f;
			default:
				return null;
		}
	}

	private static float toFloat(boolean b) {
		return b ? 1.0f : 0.0f;
	}

	/**
	 * Returns 0 on every axis when there is no local player; axis 0 is x, 1 is y, and any other
	 * value is z.
	 */
	private static float playerPos(int axis) {
		LocalPlayer p = Minecraft.getInstance().player;
		if (p == null) {
			return 0.0f;
		}
		return (float) (axis == 0 ? p.getX() : axis == 1 ? p.getY() : p.getZ());
	}
}

package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Which Pearl pipelines have failed, and which the player has chosen to switch off.
 *
 * <p>A pipeline marked broken stays unusable until {@link #reset()}, so the rest of the mod can
 * fall back instead of failing again.
 */
public final class PipelineStatus {

	/**
	 * Synchronized so single adds, lookups and clears do not race. DISABLED is never written after
	 * class init.
	 */
	private static final Set<RenderPipeline> BROKEN =
			Collections.synchronizedSet(new HashSet<>());

	/**
	 * {@code -Dgalnefen.disable=atmosphere,shadow} switches pipelines off by naming
	 * part of a pipeline's location, case-insensitively.
	 */
	private static final Set<String> DISABLED = parseDisabled();

	private static Set<String> parseDisabled() {
		Set<String> names = new HashSet<>();
		// An unset or empty property splits to one empty string, which is skipped, so DISABLED
		// ends up empty.
		for (String part : System.getProperty("galnefen.disable", "").split(",")) {
			String trimmed = part.trim().toLowerCase(Locale.ROOT);
			if (!trimmed.isEmpty()) {
				names.add(trimmed);
			}
		}
		return names;
	}

	/** A copy of the names the player has switched off. */
	public static Set<String> disabledNames() {
		return Set.copyOf(DISABLED);
	}

	private PipelineStatus() {
	}

	public static void markBroken(RenderPipeline pipeline) {
		BROKEN.add(pipeline);
	}

	public static boolean usable(RenderPipeline pipeline) {
		if (BROKEN.contains(pipeline)) {
			return false;
		}
		if (DISABLED.isEmpty()) {
			return true;
		}
		String location = pipeline.getLocation().toString().toLowerCase(Locale.ROOT);
		for (String disabled : DISABLED) {
			// This is a substring match, so "shadow" switches off every pipeline whose location
			// contains it.
			if (location.contains(disabled)) {
				return false;
			}
		}
		return true;
	}

	public static boolean anyBroken() {
		return !BROKEN.isEmpty();
	}

	public static int brokenCount() {
		return BROKEN.size();
	}

	/** Forgets every broken pipeline, so each gets another chance. */
	public static void reset() {
		BROKEN.clear();
	}
}

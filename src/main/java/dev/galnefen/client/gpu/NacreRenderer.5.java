package dev.galnefen.client.gpu;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.settings.GalneFenConfig;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

	private final GBuffer gbuffer = new GBuffer();
	private final GpuTimer timer;
	private boolean shadowsValid;

	// captured entity draws cast into the shadow atlas
	private static final boolean ENTITY_SHADOWS =
		!"false".equals(System.getProperty("galnefen.entityShadows"));

	// When on (default), entity draws are routed into the G-buffer. When off, replayEntitiesVanilla
	// may redraw them with vanilla's pipelines.
	private static final boolean ENTITY_GBUFFER =
		!"false".equalsIgnoreCase(System.getProperty("galnefen.entityGbuffer", "true"));

	// route entity_translucent layers into the G-buffer
	private static final boolean ENTITY_TRANSLUCENT_GBUFFER =
		!"false".equalsIgnoreCase(System.getProperty("galnefen.entityTranslucentGbuffer", "true"));

	// route lightning bolts into the G-buffer
	private static final boolean LIGHTNING_GBUFFER =
		!"false".equalsIgnoreCase(System.getProperty("galnefen.lightningGbuffer", "true"));

	// route item draws (glint-special format and item_translucent layers)
	private static final boolean ENTITY_ITEMS =
		!"false".equalsIgnoreCase(System.getProperty("galnefen.entityItems", "true"));

	// route block-format moving-block layers
	private static final boolean ENTITY_BLOCK_FORMAT =
		!"false".equalsIgnoreCase(System.getProperty("galnefen.entityBlockFormat", "true"));

	// reject draws whose projection differs from the level's projection
	private static final boolean ENTITY_LEVEL_PROJECTION =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityLevelProjection", "true"));
	// route entity decal layers into the G-buffer
	private static final boolean ENTITY_DECAL =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityDecal", "true"));
	// route glint-textured entity layers to the glint route
	private static final boolean ENTITY_GLINT =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityGlint", "true"));
	// route translucent entity layers and breeze wind to the dither route
	private static final boolean ENTITY_DITHER =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityDither", "true"));
	// route end portal and end gateway surfaces into the G-buffer
	private static final boolean PORTAL_GBUFFER =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.portalGbuffer", "true"));
	// Entity routing diagnostics: what entered the G-buffer, what skipped, and which pipelines we can't map
	private final int[] entityRejects = new int[ENTITY_REJECT_NAMES.length];
	private final int[] entityRouted = new int[ENTITY_ROUTE_NAMES.length];
	private final TreeSet<String> entityFormatRejects = new TreeSet<>();
	private String entityRoutingLogged = "";
	private int entityRoutingLines;
	private long entityRoutingLastFrame = -1000L;
	private long entityRoutingFrame;
	private static final String[] ENTITY_REJECT_NAMES =
		{"format", "unbound", "translucent", "item", "blobShadow", "projection", "shadowOnly", "lightningOff", "unusable", "phase"};
	// route indices returned by entityGbufferRoute
	private static final String[] ENTITY_ROUTE_NAMES =
		{"entity", "glint", "glintSpecial", "block", "blockTranslucent",
		"decal", "emissive", "lightning", "dither", "portal"};
	private @Nullable GpuBufferSlice levelProjection;

	// Returns the ENTITY_ROUTE_NAMES index this draw routes to, or -1 when it shouldn't reach the
	// G-buffer at all.
	private int entityGbufferRoute(EntityDraws.Draw draw) {
		// Shadow-only draws go to the shadow atlas only, never to the G-buffer.
		if (draw.shadowOnly()) {
			entityRejects[6]++;
			return -1;
		}
		if (draw.phase() != 0) {
			entityRejects[9]++;
			return -1;
		}
		var name = draw.pipeline().getLocation().getPath();
		if (isLightningLayer(name)) {
			if (!LIGHTNING_GBUFFER) {
				entityRejects[7]++;
				return -1;
			}
			if (draw.pipeline().getVertexFormatBinding(0) != DefaultVertexFormat.POSITION_COLOR) {
				entityRejects[0]++;
				return -1;
			}
			if (draw.dynamicTransforms() == null || draw.projection() == null) {
				entityRejects[1]++;
				return -1;
			}
			return 7;
		}
		// Portal surfaces use the plain POSITION format and are checked before the general format
		// switch, so they never reach the texture check.
		if (PORTAL_GBUFFER && (name.endsWith("/end_portal") || name.endsWith("/end_gateway"))) {
			if (draw.pipeline().getVertexFormatBinding(0) != DefaultVertexFormat.POSITION) {
				entityRejects[0]++;
				// The set of unmapped pipeline names is capped at 12 so it can't grow without
				// bound.
				if (entityFormatRejects.size() < 12) entityFormatRejects.add(name);
				return -1;
			}
			if (draw.dynamicTransforms() == null || draw.projection() == null) {
				entityRejects[1]++;
				return -1;
			}
			// When the level projection is unknown the check is skipped and the draw passes.
			if (ENTITY_LEVEL_PROJECTION && levelProjection != null && !levelProjection.equals(draw.projection())) {
				entityRejects[5]++;
				return -1;
			}
			return 9;
		}
		int kind;
		var format = draw.pipeline().getVertexFormatBinding(0);
		if (format == DefaultVertexFormat.ENTITY) kind = 0;
		else if (format == DefaultVertexFormat.ENTITY_GLINT_SPECIAL && ENTITY_ITEMS) kind = 2;
		else if (format == DefaultVertexFormat.BLOCK && ENTITY_BLOCK_FORMAT && isMovingBlockLayer(name)) {
			// Within the BLOCK format, translucent_block maps to route 4 and other moving-block
			// layers to route 3.
			kind = name.endsWith("/translucent_block") ? 4 : 3;
		} else {
			entityRejects[0]++;
			if (entityFormatRejects.size() < 12) entityFormatRejects.add(name);
			return -1;
		}
		// Routes 0 to 4 need a texture and a transform buffer; a missing one counts as unbound.
		if (draw.texture() == null || draw.dynamicTransforms() == null) {
			entityRejects[1]++;
			return -1;
		}
		var path = name;
		boolean emissive = kind == 0 && isEmissiveEntityLayer(path);
		boolean translucentEntity = ENTITY_TRANSLUCENT_GBUFFER
				&& (path.equals("entity_translucent") || path.endsWith("/entity_translucent"));
		boolean itemCard = ENTITY_ITEMS
				&& (path.endsWith("/item_translucent") || path.endsWith("/item_translucent_glint"));
		boolean decal = kind == 0 && ENTITY_DECAL && isEntityDecalLayer(path);
		boolean ditherTranslucent = ENTITY_DITHER
				&& kind == 0 && path.endsWith("translucent_cull");
		// This test uses the full location, so a namespace containing "translucent" also marks the
		// draw translucent.
		boolean translucent = draw.pipeline().getLocation().toString().contains("translucent");
		// Route 4 is exempt because translucent moving blocks have their own route.
		if (translucent && !emissive && !translucentEntity && !itemCard && !decal && !ditherTranslucent && kind != 4)
		{                   // keyed on the full pipeline location, namespace included
			entityRejects[2]++; // translucent pipeline, but not one of the translucent states we route
			return -1;
		}
		if (!ENTITY_ITEMS && path.contains("item_")) {
			entityRejects[3]++; // item entity draw (item_* pipelines), held out while ENTITY_ITEMS is off
			return -1;
		}
		// vanilla's blob shadows stay out of the G-buffer
		if (path.equals("entity_shadow") || path.endsWith("/entity_shadow")) {
			entityRejects[4]++;
			return -1;
		}
		if (draw.projection() == null) {
			entityRejects[1]++;
			return -1;
		}
		if (ENTITY_LEVEL_PROJECTION && levelProjection != null && !levelProjection.equals(draw.projection())) {
			entityRejects[5]++;
			return -1;
		}
		// decal and emissive layers take priority over the glint and dither routes
		if (decal) return 5;
		if (emissive) return 6;
		// Routes are tried in order: decal 5, emissive 6, glint 1, dither 8, then the format kind.
		// A glint sampler keeps a draw off the dither route.
		if (kind == 0 && ENTITY_GLINT && glintTexture(draw) != null) return 1;
		if (ENTITY_DITHER && kind == 0 && glintTexture(draw) == null
				&& (ditherTranslucent
				|| itemCard || translucentEntity
				|| path.equals("breeze_wind") || path.endsWith("/breeze_wind"))) return 8;

		// The kind doubles as the route index: 0 entity, 2 glint special, 3 block, 4 block
		// translucent.
		return kind;
	}

	private static PreparedRenderType.@Nullable Texture glintTexture(EntityDraws.Draw draw) {
		// Returns the texture bound as GlintSampler, or null when the draw has no texture list or
		// no such entry.
		if (draw.textures() == null) return null;
		for (var texture : draw.textures()) {
			if ("GlintSampler".equals(texture.name())) return texture;
		}
		return null;
	}

	private void logEntityRouting() {
		// The log is capped at 40 lines per session.
		if (entityRoutingLines >= 40) return;
		var sig = new StringBuilder();
		// The signature records only which counters are nonzero, plus the format-skipped names.
		// For example, routed entity and glint with a format skip gives
		// 1100000000|1000000000|[...].
		for (int i = 0; i < entityRouted.length; i++) sig.append(entityRouted[i] > 0 ? '1' : '0');
		sig.append('|');
		for (int i = 0; i < entityRejects.length; i++) sig.append(entityRejects[i] > 0 ? '1' : '0');
		sig.append('|').append(entityFormatRejects);
		var signature = sig.toString();
		// A line is written only when the signature changes and at least 60 frames have passed
		// since the last line. The start value of -1000 lets the first line through at once.
		if (signature.equals(entityRoutingLogged) || entityRoutingFrame - entityRoutingLastFrame < 60L) return;
		entityRoutingLogged = signature;
		entityRoutingLastFrame = entityRoutingFrame;
		entityRoutingLines++;

		var msg = new StringBuilder("entity gbuffer routing: drawn");
		for (int i = 0; i < entityRouted.length; i++)
			if (entityRouted[i] > 0) msg.append(' ').append(ENTITY_ROUTE_NAMES[i]).append('=').append(entityRouted[i]);
		msg.append(" | skipped");
		for (int i = 0; i < entityRejects.length; i++)
			if (entityRejects[i] > 0) msg.append(' ').append(ENTITY_REJECT_NAMES[i]).append('=').append(entityRejects[i]);
		if (!entityFormatRejects.isEmpty()) msg.append(" | format-skipped pipelines ").append(entityFormatRejects);
		GalneFenClient.LOG.info(msg.toString());
	}

	// redraw entities with vanilla's pipelines when ENTITY_GBUFFER is off
	private static final boolean ENTITY_VANILLA_FALLBACK =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityVanillaFallback", "true"));
	// uniforms the replay binds itself rather than from the draw's textures
	private static final Set<String> VANILLA_REPLAY_UNIFORMS =
			Set.of("Projection", "Fog", "Globals", "Lighting", "DynamicTransforms");
	private boolean entityVanillaWarned;
	private boolean entityVanillaLogged;

	// True when the draw can be redrawn with vanilla's own pipeline: every sampler the pipeline
	// declares is fed by the captured draw
	private boolean vanillaEntityReplayable(EntityDraws.Draw draw) {
		if (draw.textures() == null) return false;
		// The route check runs first, so replay only ever takes draws the G-buffer would accept;
		// its reject and route counters are bumped as a side effect.
		int route = entityGbufferRoute(draw);
		// Index 9 is the portal route, which replay never redraws.
		if (route < 0 || route == 9) return false; // only draws the G-buffer route accepts, portals excluded
		var it = draw.pipeline().getBindGroupLayouts().iterator();
		while (it.hasNext()) {
			for (BindGroupLayout.UniformDescription uniform : it.next().uniforms()) {
				// These five are bound per pass or per draw by the replay itself, so they never
				// count as unfed samplers.
				if (VANILLA_REPLAY_UNIFORMS.contains(uniform.name())) continue;
				boolean fed = false;
				for (var texture : draw.textures()) {
					if (uniform.name().equals(texture.name())) {
						fed = true;
						break;
					}
				}
				// A sampler the pipeline declares but the captured draw doesn't supply makes the
				// whole draw unreplayable.
				if (!fed) return false; // a sampler the draw doesn't feed
			}
		}
		return true;
	}

	// replay with the overlay's near projection and, when available, the opaque vanilla depth
	private static final boolean ENTITY_VANILLA_NEAR =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityVanillaNear", "true"));
	private boolean entityReplayOpaqueDepth;

	// Redraw the captured entity draws with vanilla's own pipelines, depth-tested against the
	// given depth target.
	public void replayEntitiesVanilla(GpuTextureView target, GpuTextureView vanillaDepth) {
		// The opaque-depth flag is read and cleared before any early return, so it covers at most
		// one replay call.
		var opaqueDepth = entityReplayOpaqueDepth;
		entityReplayOpaqueDepth = false;
		// Replay runs only when entities are kept out of the G-buffer and the fallback is enabled.
		if (ENTITY_GBUFFER || !ENTITY_VANILLA_FALLBACK) return; // replay only when the G-buffer route is off

		var replayDraws = EntityDraws.frame();
		if (replayDraws.isEmpty()) return;
		int replayable = 0;
		// Counted up front so an empty pass, its encoder and its timer are never created when
		// nothing qualifies.
		for (var candidate : replayDraws) {
			if (vanillaEntityReplayable(candidate)) replayable++;
		}
		if (replayable == 0) return; // nothing here vanilla's pipeline can express

		var encoder = RenderSystem.getDevice().createCommandEncoder();

		var nearProjection = ENTITY_VANILLA_NEAR ? overlayNearProjection(encoder) : null;

		var depth = vanillaDepth;
		// The opaque depth copy is used only when its size matches the target's mip 0; otherwise
		// the caller's depth stays.
		if (ENTITY_VANILLA_NEAR && opaqueDepth && gbuffer.vanillaDepthOpaque != null
			&& gbuffer.vanillaDepthOpaque.width() == target.texture().getWidth(0)
			&& gbuffer.vanillaDepthOpaque.height() == target.texture().getHeight(0)) {
			depth = gbuffer.vanillaDepthOpaque.view;
		}
		int token = timer.begin(encoder, "entity_vanilla");
		try (var pass = encoder.createRenderPass(() -> "galnefen/entity_vanilla",
				target, Optional.empty(), depth, OptionalDouble.empty())) {
			RenderSystem.bindDefaultUniforms(pass);

			RenderPipeline lastPipeline = null;
			for (var draw : replayDraws) {
				if (!vanillaEntityReplayable(draw)) continue;
				// The compiled pipeline is rebound only when it changes between draws, so runs of
				// draws sharing one pipeline bind it once.
				if (draw.pipeline() != lastPipeline) {
					pass.setPipeline(RenderSystem.getCompiledPipeline(draw.pipeline()));
					lastPipeline = draw.pipeline();
				}
				// The near projection, when present, replaces each draw's own projection for every
				// replayed draw.
				pass.setUniform("Projection", nearProjection != null ? nearProjection : draw.projection());
				pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
				for (var texture : draw.textures()) {
					pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
				}
				pass.setVertexBuffer(0, draw.vertexBuffer().slice());
				pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
				pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
			}
		} catch (RuntimeException | LinkageError e) {
			if (!entityVanillaWarned) {
				entityVanillaWarned = true;
				GalneFenClient.LOG.warn("entity vanilla replay: skipped after an error", e);
			}
		}
		timer.end(encoder, token);
		// This line is written once per session with the first frame's count, not per frame.
		if (!entityVanillaLogged) {
			entityVanillaLogged = true;
			GalneFenClient.LOG.info("entity vanilla replay: entities lit by pack is off, {} draws redrawn with vanilla's pipelines", replayable);
		}
	}

	/**
	 * Lists every counter, zeros included, as name=count pairs; skip counters get a "skip."
	 * prefix.
	 */
	public String lastEntityRouting() {
		var builder = new StringBuilder();
		for (int i = 0; i < entityRouted.length; i++) builder.append(ENTITY_ROUTE_NAMES[i]).append('=').append(entityRouted[i]).append(' ');
		for (int i = 0; i < entityRejects.length; i++) builder.append("skip.").append(ENTITY_REJECT_NAMES[i]).append('=').append(entityRejects[i]).append(' ');
		return builder.toString().trim();
	}

	private static boolean isLightningLayer(String path) {
		return path.equals("lightning") || path.endsWith("/lightning");
	}

	private static boolean isEmissiveEntityLayer(String path) {
		return path.equals("eyes") || path.endsWith("/eyes")
				|| path.contains("emissive")
				|| path.equals("energy_swirl") || path.endsWith("/energy_swirl");
	}

	// cast the captured entity draws into the shadow atlas, once per cascade
	private void renderEntityShadows(GpuBufferSlice frame) {
		// The count is reset first, so any early return reports zero shadow draws for the frame.
		EntityDraws.reportShadowDraws(0);
		if (!ENTITY_SHADOWS || !shadowsValid || gbuffer.shadowAtlas == null) return;
		var draws = EntityDraws.frame();
		if (draws.isEmpty()) return;
		// Only the cascade-0 entity pipeline is checked here; each pipeline is checked again per
		// cascade in castEntityShadows.
		if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_ENTITY[0])) return;
		var encoder = RenderSystem.getDevice().createCommandEncoder();
		var pass0 = RenderPassDescriptor.builder(() -> "galnefen/shadow_entity")
				.withColorAttachment(gbuffer.shadowTint.view, Optional.empty())
				.withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.empty())
				.withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
				.build();
		int drawn = 0;
		int token = timer.begin(encoder, "shadow_entity");
		try (var pass = encoder.createRenderPass(pass0)) {
			var globals = RenderSystem.getGlobalSettingsUniform();
			if (globals != null) pass.setUniform("Globals", globals);
			pass.setUniform("GalneFenFrame", frame);
			drawn = castEntityShadows(pass, draws);
			// The scissor is set per cascade inside the cast, so it's turned off before the pass
			// closes.
			pass.disableScissor();
		}
		timer.end(encoder, token);
		EntityDraws.reportShadowDraws(drawn);
	}

	// Draws every classified entity draw into each of the four cascades, one pipeline per class;
	// returns the number of draws issued.
	private int castEntityShadows(RenderPass pass, List<EntityDraws.Draw> draws) {
		int drawn = 0;
		// Each draw is classified once and the result is reused for all four cascades. present[]
		// skips pipelines that have no draws.
		int[] classes = new int[draws.size()];
		boolean[] present = new boolean[3];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = entityShadowClass(draws.get(i));
			if (classes[i] >= 0) present[classes[i]] = true;
		}
		for (int cascade = 0; cascade < 4; cascade++) {
			for (int group = 0; group < 3; group++) {
				if (!present[group]) continue;
				var pipeline = group == 0 ? GalneFenPipelines.SHADOW_ENTITY[cascade]
					: group == 1 ? GalneFenPipelines.SHADOW_ENTITY_GLINT_SPECIAL[cascade]
					: GalneFenPipelines.SHADOW_ENTITY_BLOCK[cascade];
				if (!PipelineStatus.usable(pipeline)) continue;
				int[] viewport = ShadowCascades.atlasViewport(cascade);
				// The scissor keeps each cascade's draws inside its own tile of the shared atlas.
				pass.enableScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
				pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
				for (int i = 0; i < classes.length; i++) {
					if (classes[i] != group) continue;
					var draw = draws.get(i);
					pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
					pass.setUniform("Sampler0", draw.texture(), draw.sampler());
					pass.setVertexBuffer(0, draw.vertexBuffer().slice());
					pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
					pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
					drawn++;
				}
			}
		}
		return drawn;
	}

	// 0 = ENTITY batch, 1 = ENTITY_GLINT_SPECIAL batch, 2 = BLOCK batch, -1 skip
	private int entityShadowClass(EntityDraws.Draw draw) {
		// Shadow-only draws cast only while the player shadow setting is on.
		if (draw.shadowOnly() && !GalneFenConfig.get().playerShadow) return -1;
		if (draw.texture() == null || draw.dynamicTransforms() == null) return -1;
		var path = draw.pipeline().getLocation().getPath();
		if (path.equals("entity_shadow") || path.endsWith("/entity_shadow")) return -1;
		// Shadow-only draws skip the projection check, and so do draws with no projection.
		if (!draw.shadowOnly() && ENTITY_LEVEL_PROJECTION && levelProjection != null
				&& draw.projection() != null && !levelProjection.equals(draw.projection())) return -1;
		var format = draw.pipeline().getVertexFormatBinding(0);
		if (format == DefaultVertexFormat.ENTITY) return 0;
		if (format == DefaultVertexFormat.ENTITY_GLINT_SPECIAL) return ENTITY_ITEMS ? 1 : -1;
		// Only solid and cutout block layers cast; translucent blocks don't.
		if (format == DefaultVertexFormat.BLOCK && ENTITY_BLOCK_FORMAT
			&& (path.endsWith("/solid_block") || path.endsWith("/cutout_block"))) return 2;
		return -1;
	}

	public boolean shadowsValid() {
		return shadowsValid;
	}
}

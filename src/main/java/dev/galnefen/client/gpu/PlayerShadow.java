package dev.galnefen.client.gpu;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.rt.PlayerReflection;
import dev.galnefen.client.settings.GalneFenConfig;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/**
 * Submits the local player through a private feature dispatcher, so the player reaches the
 * shadow and the player reflection in first person.
 *
 * <p>The dispatcher has its own {@link RenderBuffers}, so its vertex data never mixes with the
 * shared buffers; {@link #isOwnBuffer} tells the two apart.
 */
public final class PlayerShadow {

	private static RenderBuffers buffers;
	private static FeatureRenderDispatcher dispatcher;
	private static SubmitNodeStorage storage;
	private static FeatureRenderDispatcher.PreparedFrame prepared;
	private static boolean warned;

	/**
	 * Run the player submission into 16x16 scratch targets instead of the main render target.
	 * Off by {@code -Dgalnefen.playerShadow.tinyPass=false}.
	 */
	private static final boolean TINY_PASS =
			!"false".equals(System.getProperty("galnefen.playerShadow.tinyPass"));

	private static GpuTexture tinyColor;
	private static GpuTexture tinyDepth;
	private static GpuTextureView tinyColorView;
	private static GpuTextureView tinyDepthView;

	/** (Re)creates the scratch targets in the formats of {@code color} and {@code depth}; false if either is missing. */
	private static boolean tinyTargets(GpuTexture color, GpuTexture depth) {
		if (color == null || depth == null) {
			return false;
		}
		// tinyDepth is only checked once tinyColor exists, because all four are created and closed
		// together.
		if (tinyColor == null || tinyColor.getFormat() != color.getFormat()
				|| tinyDepth.getFormat() != depth.getFormat()) {
			if (tinyColor != null) {
				// Views are closed before the textures they were made from.
				tinyColorView.close();
				tinyColor.close();
				tinyDepthView.close();
				tinyDepth.close();
			}
			GpuDevice device = RenderSystem.getDevice();
			tinyColor = device.createTexture(() -> "galnefen/player_shadow_submit / Color", 15,
					color.getFormat(), 16, 16, 1, 1);
			tinyColorView = device.createTextureView(tinyColor);
			tinyDepth = device.createTexture(() -> "galnefen/player_shadow_submit / Depth", 15,
					depth.getFormat(), 16, 16, 1, 1);
			tinyDepthView = device.createTextureView(tinyDepth);
		}
		return true;
	}

	private PlayerShadow() {
	}

	/**
	 * Submits and draws the local player once, in shadow-only mode, when the player shadow or
	 * the player reflection is enabled and the camera is in first person.
	 *
	 * <p>The player reflection rides the same submission, so its hook is up before
	 * {@code dispatcher.prepareFrame} runs.
	 */
	public static void submit(Minecraft minecraft, DeltaTracker deltaTracker, CameraRenderState camera, Matrix4fc cameraTransform) {
		if (!(GalneFenConfig.get().playerShadow || PlayerReflection.enabled()) || !GalneFenClient.isActive()) {
			return;
		}

		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.level == null || camera == null) {
			return;
		}
		if (minecraft.gameRenderer.mainCamera().isDetached() || player.isSleeping() || player.isSpectator()) {
			return;
		}

		// Releases last call's prepared frame and staged vertices before this one is built.
		endFrame();

		try {
			// The dispatcher and its buffers are made once and kept. The storage below is fresh on
			// every call.
			if (dispatcher == null) {
				buffers = new RenderBuffers(0);
				dispatcher = new FeatureRenderDispatcher(
						buffers,
						minecraft.getModelManager(),
						minecraft.getAtlasManager(),
						minecraft.font,
						minecraft.gameRenderer.gameRenderState()
				);
			}

			storage = new SubmitNodeStorage();
			float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
			EntityRenderDispatcher entityRenderDispatcher = minecraft.getEntityRenderDispatcher();
			EntityRenderState state = entityRenderDispatcher.extractEntity(player, partialTick);

			/*
			 * Submit the player relative to the camera position.
			 */
			double camX = camera.pos.x();
			double camY = camera.pos.y();
			double camZ = camera.pos.z();

			PoseStack poseStack = new PoseStack();
			// Subtracting the camera position places the player in camera-relative space.
			entityRenderDispatcher.submit(state, camera, state.x - camX, state.y - camY, state.z - camZ, poseStack, storage);

			/*
			 * Use the given camera transform on the model-view stack for the draw, restored
			 * afterwards.
			 */
			Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
			modelViewStack.pushMatrix();
			// With no transform given, the pushed copy of the current model-view is used
			// unchanged.
			if (cameraTransform != null) {
				modelViewStack.set(cameraTransform);
			}

			PlayerReflection.beginSubmit();
			/*
			 * Shadow-only mode has to be up while prepareFrame runs and stays up through the
			 * executes.
			 */
			EntityDraws.beginShadowOnly();
			try {
				prepared = dispatcher.prepareFrame(storage);

				RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
				// Falls back to the main targets when either of them has no texture.
				boolean tiny = TINY_PASS && tinyTargets(main.getColorTexture(), main.getDepthTexture());
				try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
						() -> "galnefen/player_shadow_submit",
						tiny ? tinyColorView : main.getColorTextureView(), Optional.empty(),
						tiny ? tinyDepthView : main.getDepthTextureView(), OptionalDouble.empty())) {
					RenderSystem.bindDefaultUniforms(pass);
					prepared.executeSolid(pass);
					prepared.executeTranslucent(pass);
				}

				/*
				 * Reached only when both executes above succeeded.
				 */
				PlayerReflection.endSubmit(camX, camY, camZ);
			} finally {
				// Runs on success and failure alike, so shadow-only mode does not outlast this
				// draw and the push above is always matched.
				EntityDraws.endShadowOnly();
				modelViewStack.popMatrix();
			}
		} catch (Throwable t) {
			// Only the first failure is logged. Every failure releases the frame below.
			if (!warned) {
				warned = true;
				GalneFenClient.LOG.warn("player shadow: disabled after an error", t);
			}
			endFrame();
		}
	}

	/** Whether {@code buffer} is the private buffer behind our dispatcher - never the shared one. */
	public static boolean isOwnBuffer(Object buffer) {
		// Identity comparison. Stays false until the first submit creates the buffers.
		return buffers != null && buffers.stagedVertexBuffer() == buffer;
	}

	public static void endFrame() {
		if (prepared != null) {
			// Errors while closing are swallowed so the staged buffer below still gets its
			// endFrame.
			try {
				prepared.close();
			} catch (Throwable ignored) {
			}
			prepared = null;
		}
		if (buffers != null) {
			try {
				buffers.stagedVertexBuffer().endFrame();
			} catch (Throwable ignored) {
			}
		}
	}
}

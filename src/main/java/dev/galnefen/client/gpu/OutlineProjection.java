package dev.galnefen.client.gpu;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.galnefen.client.GalneFenClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Swaps vanilla's projection for an unjittered one while the entity-outline mask draws, so the
 * glowing silhouette lines up with the entities.
 *
 * <p>GalneFen jitters the projection by a sub-pixel offset. That offset is enough to upset
 * the glow's depth test, so for the outline pass the unjittered projection is used instead.
 *
 * <p>The swap only happens while GalneFen is active, so vanilla is untouched when the mod
 * is off.
 */
public final class OutlineProjection {

	/** {@code -Dgalnefen.outlineProjection=false} turns the swap off and keeps vanilla's projection. */
	public static final boolean ENABLED =
			!"false".equals(System.getProperty("galnefen.outlineProjection"));

	//	One 4x4 float matrix.
	private static final ByteBuffer STAGING = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
	private static final Matrix4f PROJ = new Matrix4f();
	private static final Matrix4f BOB = new Matrix4f();

	@Nullable private static GpuBuffer buffer;
	@Nullable private static GpuBufferSlice saved;
	private static ProjectionType savedType;
	private static boolean warned;

	private OutlineProjection() {
	}

	/**
	 * Swap in the unjittered projection. Runs on the render thread; {@link #end()} restores
	 * whatever projection was in place before.
	 */
	public static void begin() {
		// Cleared first, so end() restores nothing when this call returns early or fails part way.
		saved = null;
		if (!ENABLED || !GalneFenClient.isActive() || !FrameCapture.hasProjection()) {
			return;
		}
		try {
			//	unjittered, so the outline's depth test matches the scene.
			FrameCapture.projectionUnjittered(PROJ);
			// The bob goes on the left, bob * PROJ, and the result is written back into PROJ.
			if (FrameCapture.BOB_POST && FrameCapture.bobPending()) {
				//	Apply the pending view bob, so the outline draws in the same bobbed space as the scene.
				FrameCapture.bobToBobbed(BOB).mul(PROJ, PROJ);
			}

			STAGING.clear();
			// JOML's indexed get writes absolutely and leaves the position alone, so the position
			// and limit are set by hand to cover all 64 bytes.
			PROJ.get(0, STAGING);
			STAGING.position(0).limit(64);

			//	Created once and reused every frame.
			if (buffer == null) {
				buffer = RenderSystem.getDevice()
						.createBuffer(() -> "galnefen/outline_proj", 136, 64L);
			}
			// Uploaded before saved is set, so a failure here leaves saved null and vanilla's
			// projection in place.
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), STAGING);

			//	save the projection vanilla has in place right now, instead of assuming
			//	which one that is.
			saved = RenderSystem.getProjectionMatrixBuffer();
			savedType = RenderSystem.getProjectionType();
			RenderSystem.setProjectionMatrix(buffer.slice(), ProjectionType.PERSPECTIVE);
		} catch (RuntimeException e) {
			saved = null;
			// Only the first failure is logged; later ones fall back without a message.
			if (!warned) {
				warned = true;
				GalneFenClient.LOG.warn("outline projection: left vanilla's after an error", e);
			}
		}
	}

	/**
	 * Put vanilla's projection back, if {@link #begin()} replaced it.
	 */
	public static void end() {
		if (saved == null) {
			return;
		}
		RenderSystem.setProjectionMatrix(saved, savedType);
		saved = null;
	}
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Vector4f;

/**
 * Draws a frame of the world: updates the camera, fills the camera state, applies the view bob, uploads the
 * projection, has the level renderer draw the level (with the entity-outline pass while a glowing entity is in view),
 * draws the hand and the screen effects.
 * The main target and the lightmap exist once the start has given RenderSystem its device.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CameraRenderState cameraRenderState = new CameraRenderState();
    private final PlayerRenderState playerRenderState = new PlayerRenderState();
    private final ScreenEffectRenderer screenEffectRenderer = new ScreenEffectRenderer();
    private final RenderTarget mainRenderTarget;
    private final RenderTarget hud3DTarget = null;
    private final GpuTextureView lightmap;
    private ProjectionMatrixBuffer projectionBuffer;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        GpuDevice device = RenderSystem.tryGetDevice();
        this.mainRenderTarget = device == null ? null
                : new RenderTarget("Main", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), true);
        this.lightmap = device == null ? null
                : device.createTextureView(device.createTexture(() -> "Lightmap", 15, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public boolean useImprovedTransparency() {
        return minecraft.options.improvedTransparency().get();
    }

    /** Without a device (no main target) there is nothing to draw the level into. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null && mainRenderTarget != null) renderLevel(deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.update(deltaTracker);
        mainCamera.extractRenderState(cameraRenderState, partialTick);
        cameraRenderState.entityRenderState.isPlayer = minecraft.getCameraEntity() == minecraft.player;
        PoseStack poseStack = new PoseStack();
        this.bobView(cameraRenderState, poseStack);
        if (projectionBuffer == null) projectionBuffer = new ProjectionMatrixBuffer("level");
        RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(cameraRenderState.projectionMatrix), ProjectionType.PERSPECTIVE);
        boolean renderOutline = minecraft.levelRenderer.shouldShowEntityOutlines(cameraRenderState);
        // A fixed clear colour and a null terrain fog; the game passes the fog colour and fog
        // buffer it works out for each frame.
        minecraft.levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, renderOutline, cameraRenderState, null,
                new Vector4f(0.5F, 0.7F, 1.0F, 1.0F), true, false);
        render3dHud(cameraRenderState, playerRenderState, gameRenderState.optionsRenderState, false);
        if (!mainCamera.isDetached()) screenEffectRenderer.renderScreenEffect(cameraRenderState, mainRenderTarget, minecraft.getTextureManager());
    }

    /** Sways the view with the walk: sideways with the step, down at each footfall. */
    private void bobView(CameraRenderState cameraState, PoseStack poseStack) {
        // Only the sideways and downward shift; the game's bob also tilts the view with a rotation
        // about z and one about x.
        if (cameraState.entityRenderState == null || !cameraState.entityRenderState.isPlayer) return;
        float walk = cameraState.entityRenderState.backwardsInterpolatedWalkDistance;
        float bob = cameraState.entityRenderState.bob;
        poseStack.translate(Math.sin(walk * Math.PI) * bob * 0.5, -Math.abs(Math.cos(walk * Math.PI) * bob), 0.0);
    }

    /** The first-person hand; the stand-in device rasterises nothing, so no hand is drawn into the target. */
    private void render3dHud(CameraRenderState camera, PlayerRenderState player, OptionsRenderState options, boolean hudDepth) {
    }
}

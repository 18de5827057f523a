// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Draws the level. {@link #render} extracts the entities and block entities in view, then builds the frame's passes as a
 * list (clear, main pass, see-through, always on top, the entity outline when asked for) and runs them in order; the main
 * pass draws the opaque terrain and features, then {@link #executeClassicTransparency} the translucent ones. Afterwards up to {@link #COMPILES_PER_FRAME} dirty
 * sections nearest to the camera that hold blocks are meshed again.
 */
public class LevelRenderer implements ResourceManagerReloadListener, AutoCloseable {
    /**
     * Vanilla Minecraft does not read this JVM system property; this stub caps section rebuilds
     * per frame at its value, which falls back to 16 when the property is unset or not an integer.
     */
    private static final int COMPILES_PER_FRAME = Integer.getInteger("standin.sectionCompilesPerFrame", 16);
    private static final Supplier<String> MAIN = () -> "Main", TRANSLUCENT = () -> "Translucent", SEE_THROUGH = () -> "See-through",
            ON_TOP = () -> "Always on top", OUTLINE = () -> "Entity outline";

    private final Minecraft minecraft;
    private final TextureManager textureManager;
    private final LevelTargetBundle targets = new LevelTargetBundle();
    private final RenderBuffers renderBuffers;
    private final WorldBorderRenderer worldBorderRenderer = new WorldBorderRenderer();
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final List<RenderSection> visibleSections = new ArrayList<>();
    private FeatureRenderDispatcher featureRenderDispatcher;
    private GpuSampler chunkLayerSampler;
    private ClientLevel level;
    private ViewArea viewArea;
    private SectionRenderDispatcher sectionRenderDispatcher;
    private int renderDistance = 4;

    public LevelRenderer(Minecraft minecraft, TextureManager textureManager, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.renderBuffers = renderBuffers;
    }

    public void setLevel(ClientLevel newLevel) {
        resetLevelRenderData();
        level = newLevel;
        if (level != null) {
            sectionRenderDispatcher = new SectionRenderDispatcher(level);
            viewArea = new ViewArea(renderDistance, level.getMinY(), level.getMaxY());
        }
    }

    public void setRenderDistance(int chunks) {
        if (chunks == renderDistance) return;
        renderDistance = chunks;
        setLevel(level);
    }

    /** After a resource reload every section is meshed again, with the new block models. */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        if (level != null) sectionRenderDispatcher = new SectionRenderDispatcher(level);
        allChanged();
    }

    /** Marks every section for meshing again (after a resource reload, say). */
    public void allChanged() {
        if (viewArea != null) for (RenderSection s : viewArea.sections()) s.setDirty();
    }

    public void resetLevelRenderData() {
        if (viewArea != null) for (RenderSection s : viewArea.sections()) s.reset();
        visibleSections.clear();
        viewArea = null;
        sectionRenderDispatcher = null;
    }

    /** The state the frame's extraction fills (entities, world border) before {@link #render}. */

    public SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }

    public ViewArea viewArea() { return viewArea; }

    public List<RenderSection> visibleSections() { return visibleSections; }

    public boolean hasRenderedAllSections() {
        if (viewArea == null) return false;
        for (RenderSection s : viewArea.sections()) if (s.isDirty()) return false;
        return true;
    }

    public void render(GraphicsResourceAllocator resourceAllocator, boolean renderOutline, CameraRenderState cameraState,
            GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, boolean renderBlockOutline) {
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        targets.setMain(main);
        if (chunkLayerSampler == null) {
            chunkLayerSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                    FilterMode.LINEAR, FilterMode.NEAREST, 1, OptionalDouble.empty());
        }
        if (featureRenderDispatcher == null) {
            featureRenderDispatcher = new FeatureRenderDispatcher(renderBuffers, minecraft.getModelManager(), minecraft.getAtlasManager(),
                    minecraft.font, minecraft.gameRenderer.gameRenderState());
        }
        levelRenderState.cameraRenderState = cameraState;
        setupRender(cameraState);
        extractVisibleEntities(cameraState);
        extractVisibleBlockEntities(cameraState);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        submitEntities(new PoseStack(), levelRenderState, storage);
        submitBlockEntities(new PoseStack(), levelRenderState, storage);
        FeatureRenderDispatcher.PreparedFrame features = featureRenderDispatcher.prepareFrame(storage);
        ChunkSectionsToRender sections = prepareChunkRenders(cameraState);

        List<Runnable> frame = new ArrayList<>();
        frame.add(() -> RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                targets.main.get().getColorTexture(), fogColor, targets.main.get().getDepthTexture(), 0.0));
        addMainPass(frame, sections, features, cameraState, terrainFog);
        frame.add(() -> executeSeeThrough(features));
        frame.add(() -> executeAlwaysOnTop(features));
        if (renderOutline) frame.add(this::executeOutline);
        for (Runnable pass : frame) pass.run();

        features.close();
        renderBuffers.stagedVertexBuffer().endFrame();
        compileSections(cameraState);
    }

    private void addMainPass(List<Runnable> frame, ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame features,
            CameraRenderState camera, GpuBufferSlice terrainFog) {
        frame.add(() -> {
            RenderTarget main = targets.main.get();
            RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(MAIN, main.getColorTextureView(),
                    Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty());
            RenderSystem.bindDefaultUniforms(pass);
            if (terrainFog != null) pass.setUniform("Fog", terrainFog);
            GpuTextureView lightmap = minecraft.gameRenderer.lightmap();
            if (lightmap != null) pass.setUniform("Sampler2", lightmap, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            GpuTextureView atlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            renderTerrain(sections, ChunkSectionLayerGroup.OPAQUE, pass, atlas, terrainFog != null);
            features.executeSolid(pass);
            boolean improved = minecraft.gameRenderer.useImprovedTransparency();
            if (!improved) executeClassicTransparency(pass, sections, features, camera, atlas, terrainFog != null);
            pass.close();
            if (improved) executeImprovedTransparency(sections, features, atlas, terrainFog != null);
        });
    }

    /** Improved transparency: the translucent layers get a pass of their own after the main one. */
    private void executeImprovedTransparency(ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame features,
            GpuTextureView atlas, boolean shaderFog) {
        RenderTarget main = targets.main.get();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(TRANSLUCENT, main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            renderTerrain(sections, ChunkSectionLayerGroup.TRANSLUCENT, pass, atlas, shaderFog);
            features.executeTranslucent(pass);
        }
    }

    /**
     * The terrain of one layer group. A mod that replaces the terrain renderer (sodium, embeddium; named in
     * -Dfabric.standin.mods) draws the same sections itself, so the game's {@link ChunkSectionsToRender#renderGroup} is not called.
     */
    private void renderTerrain(ChunkSectionsToRender sections, ChunkSectionLayerGroup group, RenderPass pass, GpuTextureView atlas,
            boolean shaderFog) {
        // Vanilla Minecraft does not query the Fabric loader; when either mod ID is loaded, this
        // stub calls drawLayers instead of renderGroup, and the shader-fog flag is then not passed
        // on.
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.isModLoaded("sodium") || loader.isModLoaded("embeddium")) sections.drawLayers(group, pass, chunkLayerSampler, atlas);
        else sections.renderGroup(group, pass, chunkLayerSampler, atlas, shaderFog);
    }

    private void executeClassicTransparency(RenderPass pass, ChunkSectionsToRender sections, FeatureRenderDispatcher.PreparedFrame features,
            CameraRenderState camera, GpuTextureView atlas, boolean shaderFog) {
        renderTerrain(sections, ChunkSectionLayerGroup.TRANSLUCENT, pass, atlas, shaderFog);
        features.executeTranslucent(pass);
        worldBorderRenderer.render(levelRenderState.worldBorderRenderState, pass, camera.pos, renderDistance * 16.0);
    }

    /** Things seen through blocks (name tags and the like); none in the stand-in, so the pass stays empty. */
    private void executeSeeThrough(FeatureRenderDispatcher.PreparedFrame features) {
        RenderTarget main = targets.main.get();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(SEE_THROUGH, main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
        }
    }

    /** Drawn over everything: the pass starts from a cleared depth. */
    private void executeAlwaysOnTop(FeatureRenderDispatcher.PreparedFrame features) {
        RenderTarget main = targets.main.get();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(ON_TOP, main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.of(0.0))) {
            RenderSystem.bindDefaultUniforms(pass);
        }
    }

    /** The glowing-entity outlines, one draw each, drawn with the projection current at this point. */
    private void executeOutline() {
        RenderTarget main = targets.main.get();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(OUTLINE, main.getColorTextureView(),
                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.ENTITY_CUTOUT_NO_CULL));
            for (EntityRenderState e : levelRenderState.entityRenderStates) if (e.outlineColor != 0) pass.draw(24, 1, 0, 0);
        }
    }

    private void extractVisibleEntities(CameraRenderState camera) {
        levelRenderState.entityRenderStates.clear();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        for (Entity e : visibleEntities(camera)) levelRenderState.entityRenderStates.add(dispatcher.extractEntity(e, partialTick));
    }

    /** The entities the frame draws: the level's within view distance that have a renderer, but the camera's own in first person. */
    private List<Entity> visibleEntities(CameraRenderState camera) {
        List<Entity> out = new ArrayList<>();
        if (level == null) return out;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        double r = renderDistance * 16.0;
        AABB view = new AABB(camera.pos.x - r, level.getMinY(), camera.pos.z - r, camera.pos.x + r, level.getMaxY() + 1, camera.pos.z + r);
        for (Entity e : level.getEntities(null, view)) {
            if (e == minecraft.getCameraEntity() && !minecraft.gameRenderer.mainCamera().isDetached() || !dispatcher.hasRenderer(e)) continue;
            out.add(e);
        }
        return out;
    }

    /** Whether a glowing entity is in view: the frame then runs the entity-outline pass. */
    public boolean shouldShowEntityOutlines(CameraRenderState camera) {
        for (Entity e : visibleEntities(camera)) if (e.isCurrentlyGlowing()) return true;
        return false;
    }

    /** The block entities the frame draws: those with a renderer in the loaded chunks within view distance. */
    private void extractVisibleBlockEntities(CameraRenderState camera) {
        levelRenderState.blockEntityRenderStates.clear();
        if (level == null) return;
        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        int cx = (int) Math.floor(camera.pos.x) >> 4, cz = (int) Math.floor(camera.pos.z) >> 4;
        for (int x = cx - renderDistance; x <= cx + renderDistance; x++) for (int z = cz - renderDistance; z <= cz + renderDistance; z++) {
            LevelChunk chunk = level.getChunkNow(x, z);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockEntityRenderState state = dispatcher.tryExtractRenderState(be, partialTick);
                if (state != null) levelRenderState.blockEntityRenderStates.add(state);
            }
        }
    }

    public void submitEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        CameraRenderState camera = state.cameraRenderState;
        for (EntityRenderState e : state.entityRenderStates) {
            minecraft.getEntityRenderDispatcher().submit(e, camera, e.x - camera.pos.x, e.y - camera.pos.y, e.z - camera.pos.z, poseStack, collector);
        }
    }

    /** Submits each block entity at its block, relative to the camera. */
    private void submitBlockEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        CameraRenderState camera = state.cameraRenderState;
        for (BlockEntityRenderState be : state.blockEntityRenderStates) {
            poseStack.pushPose();
            poseStack.translate(be.blockPos.getX() - camera.pos.x, be.blockPos.getY() - camera.pos.y, be.blockPos.getZ() - camera.pos.z);
            minecraft.getBlockEntityRenderDispatcher().submit(be, poseStack, collector, camera);
            poseStack.popPose();
        }
    }

    /** Moves the view area with the camera and lists the sections that have a mesh. */
    private void setupRender(CameraRenderState camera) {
        visibleSections.clear();
        if (viewArea == null) return;
        viewArea.repositionCamera(SectionPos.of(camera.blockPos.getX() >> 4, camera.blockPos.getY() >> 4, camera.blockPos.getZ() >> 4));
        for (RenderSection s : viewArea.sections()) if (s.getSectionMesh() != SectionMesh.EMPTY) visibleSections.add(s);
    }

    private ChunkSectionsToRender prepareChunkRenders(CameraRenderState camera) {
        Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        List<DynamicGpuData.ChunkSectionInfo> infos = new ArrayList<>();
        int maxIndices = 0, vertexSize = DefaultVertexFormat.BLOCK.getVertexSize();
        for (RenderSection section : visibleSections) {
            int index = infos.size();
            infos.add(new DynamicGpuData.ChunkSectionInfo(section.getRenderOrigin().getX(), section.getRenderOrigin().getY(),
                    section.getRenderOrigin().getZ(), 1f));
            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                SectionMesh.SectionDraw draw = section.getSectionMesh().getSectionDraw(layer);
                var slice = draw == null ? null : sectionRenderDispatcher.getRenderSectionSlice(section.getSectionMesh(), layer);
                if (slice == null) continue;
                draws.computeIfAbsent(layer, l -> new ArrayList<>()).add(new RenderPass.Draw<>(0, slice.vertexBuffer(), null, null, 0,
                        draw.indexCount(), (int) (slice.vertexBufferOffset() / vertexSize), (blocks, uploader) -> uploader.setUniform("ChunkSection", blocks[index])));
                maxIndices = Math.max(maxIndices, draw.indexCount());
            }
        }
        GpuBufferSlice[] blocks = RenderSystem.getDynamicUniforms().writeChunkSections(infos.toArray(new DynamicGpuData.ChunkSectionInfo[0]));
        GpuBufferSlice terrain = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f().translation((float) -camera.pos.x, (float) -camera.pos.y, (float) -camera.pos.z), new Vector4f(1f));
        return new ChunkSectionsToRender(draws, maxIndices, blocks, terrain);
    }

    /** Meshes the dirty sections nearest to the camera, a few per frame. */
    private void compileSections(CameraRenderState camera) {
        if (viewArea == null) return;
        // The sections the level marked (block changes, chunks arriving or leaving) are meshed again.
        for (long key : level.takeDirtySections()) {
            SectionPos p = SectionPos.of(key);
            RenderSection s = viewArea.getRenderSectionAt(new BlockPos(p.x() << 4, p.y() << 4, p.z() << 4));
            if (s != null) s.setDirty();
        }
        List<RenderSection> dirty = new ArrayList<>();
        for (RenderSection s : viewArea.sections()) if (s.isDirty()) dirty.add(s);
        dirty.sort(Comparator.comparingDouble(s -> s.getRenderOrigin().distSqr(camera.blockPos)));
        // Sections of air cost nothing to mesh and do not count.
        for (int i = 0, n = 0; i < dirty.size() && n < COMPILES_PER_FRAME; i++) if (sectionRenderDispatcher.rebuild(dirty.get(i))) n++;
    }

    @Override
    public void close() {
        resetLevelRenderData();
        if (chunkLayerSampler != null) chunkLayerSampler.close();
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.SectionMesher;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Builds section meshes with the chunk mesher on the render thread and uploads them. */
public class SectionRenderDispatcher {
    private final ReentrantLock lock = new ReentrantLock();
    private final BlockAndTintGetter level;
    private SectionMesher mesher;

    public SectionRenderDispatcher(BlockAndTintGetter level) { this.level = level; }

    public void lock() { lock.lock(); }

    public void unlock() { lock.unlock(); }

    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        if (!(mesh instanceof CompiledSectionMesh compiled) || !compiled.isVertexBufferUploaded(layer)) return null;
        return new RenderSectionBufferSlice(compiled.vertexBuffer(layer), 0L, null, 0L);
    }

    /** Meshes the section's 16^3 blocks and writes its quads as BLOCK vertices, one buffer per layer; false when it held none. */
    public boolean rebuild(RenderSection section) {
        if (mesher == null) mesher = new SectionMesher(Minecraft.getInstance().getModelManager().getBlockStateModelSet());
        BlockPos o = section.getRenderOrigin();
        // A section that holds only air (or whose chunk is not loaded) has no blocks to mesh.
        LevelChunk chunk = level instanceof Level l ? l.getChunkNow(o.getX() >> 4, o.getZ() >> 4) : null;
        LevelChunkSection[] sections = chunk == null ? new LevelChunkSection[0] : chunk.getSections();
        int sy = (o.getY() >> 4) - (chunk == null ? 0 : chunk.getMinSectionY());
        boolean empty = level instanceof Level && (sy < 0 || sy >= sections.length || sections[sy] == null || sections[sy].hasOnlyAir());
        Map<BlockPos, List<QuadView>> quads = empty ? Map.of()
                : mesher.mesh(level, o, new BlockPos(o.getX() + 15, o.getY() + 15, o.getZ() + 15));
        Map<ChunkSectionLayer, ByteBuffer> vertices = new EnumMap<>(ChunkSectionLayer.class);
        int size = DefaultVertexFormat.BLOCK.getVertexSize();
        quads.forEach((pos, list) -> {
            ChunkSectionLayer own = list.isEmpty() ? null : layer(level.getBlockState(pos));
            for (QuadView q : list) {
                ChunkSectionLayer layer = q.chunkLayer() == null ? own : q.chunkLayer();
                ByteBuffer b = vertices.computeIfAbsent(layer, l -> ByteBuffer.allocate(1 << 16).order(ByteOrder.nativeOrder()));
                if (b.remaining() < 4 * size) {
                    ByteBuffer bigger = ByteBuffer.allocate(b.capacity() * 2).order(ByteOrder.nativeOrder()).put(b.flip());
                    vertices.put(layer, b = bigger);
                }
                for (int v = 0; v < 4; v++) {
                    // Light is written as the quad carries it; nothing here adds the level's light
                    // or ambient occlusion, unlike the game's mesher.
                    int argb = q.color(v), light = q.lightmap(v);
                    b.putFloat(pos.getX() - o.getX() + q.posByIndex(v, 0)).putFloat(pos.getY() - o.getY() + q.posByIndex(v, 1))
                            .putFloat(pos.getZ() - o.getZ() + q.posByIndex(v, 2))
                            .put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24))
                            .putFloat(q.u(v)).putFloat(q.v(v)).putShort((short) light).putShort((short) (light >>> 16));
                }
            }
        });
        vertices.values().forEach(ByteBuffer::flip);
        lock();
        try {
            SectionMesh old = section.setSectionMesh(new CompiledSectionMesh(vertices));
            old.close();
        } finally {
            unlock();
        }
        return !empty;
    }

    /** The layer a block's own quads draw in: water translucent, else by the materials of its model's textures. */
    private ChunkSectionLayer layer(BlockState state) {
        if (state.is(Blocks.WATER)) return ChunkSectionLayer.TRANSLUCENT;
        int flags = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state).materialFlags();
        return (flags & BlockStateModel.FLAG_TRANSLUCENT) != 0 ? ChunkSectionLayer.TRANSLUCENT
                : (flags & BlockStateModel.FLAG_CUTOUT) != 0 ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer, long indexBufferOffset) {}

    /** One 16^3 section of the view area; {@link #index} is its slot in the area. */
    public static class RenderSection {
        public final int index;
        private BlockPos origin;
        private SectionMesh mesh = SectionMesh.EMPTY;
        boolean dirty = true;

        public RenderSection(int index, BlockPos origin) {
            this.index = index;
            this.origin = origin;
        }

        public BlockPos getRenderOrigin() { return origin; }

        public SectionMesh getSectionMesh() { return mesh; }

        /** Installs a new mesh and returns the one it replaces. */
        public SectionMesh setSectionMesh(SectionMesh newMesh) {
            SectionMesh old = mesh;
            mesh = newMesh;
            dirty = false;
            return old;
        }

        public void reset() {
            mesh.close();
            mesh = SectionMesh.EMPTY;
            dirty = true;
        }

        public void setOrigin(BlockPos newOrigin) {
            if (!newOrigin.equals(origin)) {
                origin = newOrigin;
                reset();
            }
        }

        public boolean isDirty() { return dirty; }

        public void setDirty() { dirty = true; }
    }
}

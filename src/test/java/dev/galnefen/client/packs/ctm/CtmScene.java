package dev.galnefen.client.packs.ctm;

import dev.galnefen.client.packs.TestPack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.SectionMesher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks placed in an empty world and meshed through the loaded client's block models. */
final class CtmScene {
    /**
     * Only the first client runs the client entry points.
     */
    private static boolean entered;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private Map<BlockPos, List<QuadView>> quads;
    private TextureAtlas atlas;

    /** A client with the pack loaded; the first one runs the mod's client entry points, which register the model plugin. */
    static Minecraft client(Path pack) throws Exception {
        Minecraft mc = TestPack.client(pack);
        if (!entered) {
            entered = true;
            for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) init.onInitializeClient();
            // Reloading again lets the plugin just registered shape the models.
            mc.reloadResourcePacks();
        }
        return mc;
    }

    /** A rule file and its tiles {@code 0..n-1} (1x1 PNGs) in {@code optifine/ctm/<name>/}. */
    static void rule(Path pack, String name, int tiles, String properties) throws Exception {
        TestPack.write(pack, "optifine/ctm/" + name + "/" + name + ".properties", properties);
        // Each tile is opaque with its index in the colour, so every tile is a distinct image.
        for (int i = 0; i < tiles; i++) TestPack.png(pack, "optifine/ctm/" + name + "/" + i + ".png", 1, 1, 0xFF000000 | i);
    }

    CtmScene put(Block block, int x, int y, int z) {
        blocks.put(new BlockPos(x, y, z), block.defaultBlockState());
        return this;
    }

    CtmScene remove(int x, int y, int z) {
        blocks.remove(new BlockPos(x, y, z));
        return this;
    }

    /** Meshes every block, as the chunk mesher does, through the current client's models. */
    CtmScene mesh() {
        // Any position not placed reads as air.
        BlockAndTintGetter level = p -> blocks.getOrDefault(p, Blocks.AIR.defaultBlockState());
        // The bounds of the placed blocks; orElseThrow means at least one block must be placed
        // before meshing.
        BlockPos min = blocks.keySet().stream().reduce((a, b) -> new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()))).orElseThrow();
        BlockPos max = blocks.keySet().stream().reduce((a, b) -> new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()))).orElseThrow();
        Minecraft mc = Minecraft.getInstance();
        quads = new SectionMesher(mc.getModelManager().getBlockStateModelSet()).mesh(level, min, max);
        atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        return this;
    }

    /** The block's quads on a face, in reading order as the face is seen from outside (a quad laid over another follows it). */
    List<QuadView> quads(int x, int y, int z, Direction face) {
        // Row 0 of UDLR is the face's up direction, and row 3 is its right.
        Direction up = CtmTiles.UDLR[face.ordinal()][0], right = CtmTiles.UDLR[face.ordinal()][3];
        List<QuadView> out = new ArrayList<>(quads.get(new BlockPos(x, y, z)).stream().filter(q -> q.nominalFace() == face).toList());
        // Top row first, then left to right. List.sort is stable, so an overlay keeps its place
        // after the quad it covers.
        out.sort(Comparator.<QuadView>comparingDouble(q -> -along(q, up)).thenComparingDouble(q -> along(q, right)));
        return out;
    }

    /** The sprite names (last path segment) of the block's quads on a face, comma-joined in reading order. */
    String at(int x, int y, int z, Direction face) {
        return quads(x, y, z, face).stream().map(this::sprite).collect(Collectors.joining(","));
    }

    String sprite(QuadView q) {
        String name = atlas.spriteFinder().find(q).contents().name().getPath();
        // Only the last path segment, e.g. the tile number.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static double along(QuadView q, Direction d) {
        double s = 0;
        // The sum of the four vertices' positions projected onto the direction.
        for (int v = 0; v < 4; v++) s += q.posByIndex(v, 0) * d.getStepX() + q.posByIndex(v, 1) * d.getStepY() + q.posByIndex(v, 2) * d.getStepZ();
        // Rounded to 3 decimals so float noise cannot split quads that lie at the same height.
        return Math.round(s * 1000) / 1000.0;
    }
}

/*
 * Builds a one-byte-per-cell R8_UNORM texture that tags regions of the block atlas with material
 * codes. update rebuilds only when the model generation or the atlas texture object changes.
 * rebuild classifies minecraft blocks through kindOf, walks each state's baked quads and gives
 * their sprites codes via note. It then adds leaf sprites, CTM tile sprites and, when enabled,
 * unclassed vanilla sprites as NONE. Next it picks the largest power-of-two cell that aligns every
 * coded sprite, fills the grid and uploads it. A failure, no coded sprites or an oversized grid
 * uploads a 1x1 zero texture instead.
 */
package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.packs.ctm.CtmRegistry;
import dev.galnefen.client.packs.ctm.CtmRule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * Per-sprite material map: an {@code R8_UNORM} cell grid over the block atlas. Codes: ore row
 * index + 1, solid block class 128+cls, {@link #LEAF} for leaves, {@link #NONE} for known vanilla
 * sprites without a class, 255 for conflicting or non-vanilla sprites. 0 = no sprite class (mean match).
 */
public final class MaterialSpriteMap implements AutoCloseable {
    /**
     * Any value other than "false", including an unset property, leaves the table enabled; the
     * same holds for every flag below.
     */
    private static final boolean ENABLED = !"false".equals(System.getProperty("galnefen.materialSprites"));
    /**
     * Caps each grid side, and is also what pow2Divisor returns for zero, so a sprite at texel 0
     * never shrinks the cell.
     */
    private static final int MAX_SIDE = 4096;

    /**
     * Class numbers are added to 128 for SOLID codes, so IRON gives 138 and ICE gives 181, all
     * below LEAF (253).
     */
    private static final int IRON = 10, GOLD = 11, COPPER = 12, NETHERITE = 13,
        RAW_METAL = 14, PATINA = 15, GEM_DIAMOND = 30, GEM_EMERALD = 31,
        GEM_AMETHYST = 32, REDSTONE = 42, PRISMARINE = 50, OBSIDIAN = 51,
        POLISHED = 52, ICE = 53;

    // Row index -> sprite name, matching materials_extra.glsl's vtMatKey.
    private static final String[] ROWS = {
        "deepslate_gold_ore", "gold_ore", "nether_gold_ore",
        "deepslate_iron_ore", "iron_ore",
        "copper_ore", "deepslate_copper_ore",
        "deepslate_redstone_ore", "redstone_ore",
        "deepslate_lapis_ore", "lapis_ore",
        "deepslate_diamond_ore", "diamond_ore",
        "deepslate_emerald_ore", "emerald_ore",
        "nether_quartz_ore",
        "gold_block", "raw_gold_block", "iron_block", "raw_iron_block",
        "chiseled_copper", "copper_block", "raw_copper_block", "netherite_block",
        "diamond_block", "emerald_block", "amethyst_block", "budding_amethyst",
        "redstone_block", "redstone_lamp_on", "dark_prismarine", "prismarine",
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        "prismarine_bricks", "crying_obsidian", "enchanting_table_bottom",
        "lapis_block", "quartz_block_bottom", "quartz_bricks",
        "packed_ice", "blue_ice", "cut_copper", "copper_door_bottom",
        "copper_bulb", "exposed_copper", "exposed_cut_copper",
        "exposed_chiseled_copper", "weathered_copper", "oxidized_copper",
        "gilded_blackstone"};
    /**
     * Index of "exposed_copper" in ROWS; every vanilla PATINA sprite that is not lit gets code 58
     * from it.
     */
    private static final int ROW_PATINA = 57;
    static { // pin ROWS to materials_extra.glsl's vtMatKey indices
        // Fails class loading if ROWS is not 63 long or if index 57 moved, so the codes cannot
        // silently shift against the shader-side key.
        if (ROWS.length != 63 || !"exposed_copper".equals(ROWS[ROW_PATINA]))
            throw new IllegalStateException("MaterialSpriteMap.ROWS no longer tracks materials_extra.glsl's vtMatKey");
    }
    // Further sprites that reuse an existing row.
    private static final java.util.Map<String, Integer> EXTRA_ROWS = java.util.Map.of(
        "obsidian", 48,
        "respawn_anchor_bottom", 47,
        "quartz_block_side", 50,
        "quartz_block_top", 50,
        "quartz_pillar", 50,
        "quartz_pillar_top", 50,
        "copper_bulb_powered", 56);

    /**
     * ORE codes only by row, SOLID by row or else class, PATINA by the fixed patina row, and
     * SPRITE_ONLY only when a row names the sprite.
     */
    private enum Family { ORE, SOLID, PATINA, SPRITE_ONLY }
    /**
     * cls feeds the 128+cls code for SOLID kinds; ORE and SPRITE_ONLY kinds carry 0.
     */
    private record Kind(Family family, int cls) {}

    /**
     * Texture and view are created together in upload and released together in close.
     */
    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    /**
     * Held as Object and compared by identity against the atlas's current GpuTexture to detect a
     * reloaded atlas.
     */
    private @Nullable Object atlasSeen;
    /**
     * MIN_VALUE makes the first update see a changed generation; width and height record the size
     * of the live texture so upload can reuse it.
     */
    private int genSeen = Integer.MIN_VALUE, width = 1, height = 1;

    /**
     * Codes above the class range: 253 leaves, 254 NONE, and 255 from merge for conflicts.
     */
    private static final int LEAF = 253; // leaf sprites
    private static final int NONE = 254; // known vanilla sprite outside every class: the mean match stands
    private static final boolean KNOWN = !"false".equals(System.getProperty("galnefen.materialSprites.known"));
    private static final boolean IRON_FAMILY = !"false".equals(System.getProperty("galnefen.materialSprites.ironFamily"));
    private static final boolean CONTENT_GUARD = !"false".equals(System.getProperty("galnefen.materialSprites.contentGuard"));
    private static final boolean LIT_GUARD = !"false".equals(System.getProperty("galnefen.materialSprites.litGuard"));
    private static final boolean LEAVES = !"false".equals(System.getProperty("galnefen.materialSprites.leaves"));

    /**
     * Lazily uploads a single zero cell so callers get a view before any atlas has been built;
     * this needs the render device to exist.
     */
    public GpuTextureView view() {
        if (view == null) upload(new byte[1], 1, 1); // until the first atlas upload
        return view;
    }

    /**
     * Cheap when nothing changed, so it can be called repeatedly; the work happens only in
     * rebuild.
     */
    public void update() {
        if (!ENABLED) return;
        final TextureAtlas atlas;
        try {
            // getAtlasOrThrow throws until the atlases exist, which is treated as "try again next
            // call".
            atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        } catch (RuntimeException e) {
            return; // atlases not loaded yet
        }
        int generation = BlockClassGrid.modelGeneration();
        GpuTexture live = atlas.getTexture();
        // Skips unless the model generation changed, the atlas texture was replaced, or no view
        // exists yet.
        if (generation == genSeen && live == atlasSeen && view != null) return;
        // Recorded before rebuilding, so a rebuild that throws is not retried until the generation
        // or atlas changes.
        genSeen = generation;
        atlasSeen = live;
        try {
            rebuild(atlas);
        } catch (RuntimeException e) {
            GalneFenClient.LOG.warn("material sprite table: not built ({})", e.toString());
            // Leaves a zero texture in place, meaning no sprite class anywhere.
            upload(new byte[1], 1, 1);
        }
    }

    /**
     * Maps a block id path to its Kind, or null for unclassed blocks; the iron-shaped blocks are
     * classed only while IRON_FAMILY holds, and unmatched paths fall through to copperKind.
     */
    private static @Nullable Kind kindOf(String path) {
        return switch (path) {
            case "gold_ore", "deepslate_gold_ore", "nether_gold_ore",
                "iron_ore", "deepslate_iron_ore",
                "copper_ore", "deepslate_copper_ore",
                "redstone_ore", "deepslate_redstone_ore",
                "lapis_ore", "deepslate_lapis_ore",
                "diamond_ore", "deepslate_diamond_ore",
                "emerald_ore", "deepslate_emerald_ore",
                "nether_quartz_ore", "gilded_blackstone" ->
                new Kind(Family.ORE, 0);
            case "gold_block" -> new Kind(Family.SOLID, GOLD);
            case "iron_block" -> new Kind(Family.SOLID, IRON);
            case "iron_door", "iron_trapdoor",
                "iron_bars", "iron_chain",
                "anvil", "chipped_anvil", "damaged_anvil",
                "cauldron", "water_cauldron",
                "lava_cauldron", "powder_snow_cauldron",
                "hopper" -> IRON_FAMILY ? new Kind(Family.SOLID, IRON) : null;
            case "netherite_block" -> new Kind(Family.SOLID, NETHERITE);
            case "raw_iron_block", "raw_gold_block",
                "raw_copper_block" -> new Kind(Family.SOLID, RAW_METAL);
            case "diamond_block" -> new Kind(Family.SOLID, GEM_DIAMOND);
            case "emerald_block" -> new Kind(Family.SOLID, GEM_EMERALD);
            case "amethyst_block", "budding_amethyst" -> new Kind(Family.SOLID, GEM_AMETHYST);
            case "redstone_block" -> new Kind(Family.SOLID, REDSTONE);
            case "packed_ice", "blue_ice" ->
                new Kind(Family.SOLID, ICE);
            case "lapis_block", "quartz_block", "quartz_pillar",
                "quartz_bricks", "quartz_stairs", "quartz_slab",
                "smooth_quartz", "smooth_quartz_stairs", "smooth_quartz_slab" ->
                new Kind(Family.SOLID, POLISHED);
            case "prismarine", "prismarine_stairs", "prismarine_slab",
                "prismarine_wall", "prismarine_bricks",
                "prismarine_brick_stairs", "prismarine_brick_slab",
                "dark_prismarine", "dark_prismarine_stairs",
                "dark_prismarine_slab" -> new Kind(Family.SOLID, PRISMARINE);
            case "obsidian", "crying_obsidian" -> new Kind(Family.SOLID, OBSIDIAN);
            case "enchanting_table", "respawn_anchor",
                "redstone_lamp" -> new Kind(Family.SPRITE_ONLY, 0);
            default -> copperKind(path);
        };
    }

    /**
     * Example: "waxed_weathered_cut_copper_slab" loses "waxed_" to become
     * "weathered_cut_copper_slab", is patinated, drops up to the first underscore to
     * "cut_copper_slab", and so yields PATINA.
     */
    private static @Nullable Kind copperKind(String name) { // waxed blocks share their unwaxed kind; weathered stages are patina
        String id = name.startsWith("waxed_")
            ? name.substring("waxed_".length()) : name;
        boolean patinated = id.startsWith("exposed_")
            || id.startsWith("weathered_") || id.startsWith("oxidized_");
        // Each weathering prefix has exactly one underscore, so cutting after the first one
        // removes just the prefix.
        String path = patinated ? id.substring(id.indexOf('_') + 1) : id;
        return switch (path) {
            case "copper", "copper_block", "cut_copper", "cut_copper_stairs", "cut_copper_slab",
                "chiseled_copper", "copper_door", "copper_trapdoor", "copper_bulb", "copper_grate" ->
                patinated ? new Kind(Family.PATINA, PATINA) : new Kind(Family.SOLID, COPPER);
            // Iron-shaped, so they ride the IRON_FAMILY gate of the iron variants.
            case "copper_bars", "copper_chain", "lightning_rod" -> !IRON_FAMILY ? null
                : patinated ? new Kind(Family.PATINA, PATINA) : new Kind(Family.SOLID, COPPER);
            default -> null;
        };
    }

    /**
     * Must run with models and atlases loaded; the maps built here are shared by note, leaf and
     * known during this one build only.
     */
    private void rebuild(TextureAtlas atlas) {
        GpuTexture atlasTexture = atlas.getTexture();
        int atlasW = atlasTexture.getWidth(0), atlasH = atlasTexture.getHeight(0);
        java.util.Map<String, Integer> rowByName = new java.util.HashMap<>();
        // putIfAbsent keeps the first index for a name and skips the null padding rows.
        for (int i = 0; i < ROWS.length; i++) if (ROWS[i] != null) rowByName.putIfAbsent(ROWS[i], i);
        // Extra names are added after ROWS, so they win for any name present in both.
        rowByName.putAll(EXTRA_ROWS);
        net.minecraft.server.packs.resources.ResourceManager resources =
            Minecraft.getInstance().getResourceManager();
        // Caches per sprite identifier whether its texture file resolves from the pack named
        // "vanilla".
        java.util.Map<net.minecraft.resources.Identifier, Boolean> vanillaSprite = new java.util.HashMap<>();
        java.util.IdentityHashMap<TextureAtlasSprite, Integer> spriteCode = new java.util.IdentityHashMap<>();
        // Fixed seed, reset before each state, so collectParts picks the same model variants on
        // every rebuild.
        RandomSource random = RandomSource.create(42L);
        java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts = new java.util.ArrayList<>();
        // Classed blocks and their kinds, later used to skip them in the leaf pass and to classify
        // CTM rules.
        java.util.Map<net.minecraft.world.level.block.Block, Kind> armorKind = new java.util.IdentityHashMap<>();
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            // Only minecraft blocks are classed, since kindOf matches vanilla paths.
            if (!"minecraft".equals(id.getNamespace())) continue;
            Kind kind = kindOf(id.getPath());
            if (kind == null) continue;
            armorKind.put(block, kind);
            // cauldrons: only the cauldron's own sprites count, not their contents
            boolean requireCauldron = CONTENT_GUARD && id.getPath().endsWith("cauldron");
            for (net.minecraft.world.level.block.state.BlockState state : block.getStateDefinition().getPossibleStates()) {
                BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
                if (model == null) continue;
                parts.clear();
                random.setSeed(42L);
                model.collectParts(random, parts);
                for (var part : parts) {
                    // Both the per-face quads and the unculled quads (null direction) carry
                    // sprites.
                    for (Direction dir : Direction.values())
                        for (BakedQuad quad : part.getQuads(dir))
                            note(spriteCode, quad, kind, rowByName, resources, vanillaSprite, requireCauldron);
                    for (BakedQuad quad : part.getQuads(null))
                        note(spriteCode, quad, kind, rowByName, resources, vanillaSprite, requireCauldron);
                }
            }
        }
        // Leaves are found by LeavesBlock or the LEAVES tag, using only the default state; a
        // classed block keeps its own codes.
        if (LEAVES) for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            if (armorKind.containsKey(block)) continue;
            net.minecraft.world.level.block.state.BlockState state = block.defaultBlockState();
            if (!(block instanceof net.minecraft.world.level.block.LeavesBlock) && !state.is(net.minecraft.tags.BlockTags.LEAVES)) continue;
            BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
            if (model == null) continue;
            parts.clear();
            random.setSeed(42L);
            model.collectParts(random, parts);
            for (var part : parts) {
                for (Direction dir : Direction.values())
                    for (BakedQuad quad : part.getQuads(dir)) leaf(spriteCode, quad);
                for (BakedQuad quad : part.getQuads(null)) leaf(spriteCode, quad);
            }
        }
        // Rules are applied after the block passes, so their tile sprites merge with codes already
        // noted.
        for (CtmRule rule : CtmRegistry.rules()) { // CTM tiles of classed blocks take the block's code; overlays are skipped
            if (rule.overlay() || rule.matchBlocks == null) continue;
            Kind kind = null;
            // The first matched block that has a kind decides, in the key set's iteration order.
            for (net.minecraft.world.level.block.Block match : rule.matchBlocks.keySet()) {
                kind = armorKind.get(match);
                if (kind != null) break;
            }
            if (kind == null) continue;
            // ORE and PATINA tiles get 255 since no single row fits a tile, SOLID tiles get their
            // class code, and SPRITE_ONLY rules are skipped by the zero.
            int code = repaintCode(kind);
            if (code == 0) continue;
            for (TextureAtlasSprite sprite : CtmRegistry.tileSprites(rule)) merge(spriteCode, sprite, code);
        }
        // Runs only with coded sprites present, because known takes its grid size from them.
        if (KNOWN && !spriteCode.isEmpty()) known(spriteCode, atlasW, atlasH, parts, random, resources, vanillaSprite);
        if (spriteCode.isEmpty()) { upload(new byte[1], 1, 1); return; }
        // The cell becomes the largest power of two dividing every coded sprite's x, y, width and
        // height in texels. A 16x16 sprite at (48, 32) gives min(16, 32, 16, 16) = 16, and one
        // sprite at x = 8 drops it to 8.
        int cell = MAX_SIDE;
        for (var entry : spriteCode.entrySet()) {
            TextureAtlasSprite sprite = entry.getKey();
            int sx = Math.round(sprite.getU0() * atlasW), sy = Math.round(sprite.getV0() * atlasH);
            cell = Math.min(cell, Math.min(Math.min(pow2Divisor(sx), pow2Divisor(sy)),
                Math.min(pow2Divisor(sprite.contents().width()), pow2Divisor(sprite.contents().height()))));
        }
        // A 1024x512 atlas with 16-texel cells gives a 64x32 grid.
        int gw = Math.max(1, atlasW / cell), gh = Math.max(1, atlasH / cell);
        // A very fine cell on a large atlas would need too big a grid, so no table is built.
        if (gw > MAX_SIDE || gh > MAX_SIDE) { // decline: the mean match carries the classes
            GalneFenClient.LOG.info("material sprite table: {}x{} cells would exceed {}; "
                + "the mean match carries the classes", gw, gh, MAX_SIDE);
            upload(new byte[1], 1, 1);
            return;
        }
        // Unfilled cells stay 0, meaning no sprite class.
        byte[] pixels = new byte[gw * gh];
        for (var entry : spriteCode.entrySet()) {
            TextureAtlasSprite sprite = entry.getKey();
            // The cell divides each sprite's origin and size, so these divisions are exact and a
            // sprite covers whole cells.
            int sx = Math.round(sprite.getU0() * atlasW) / cell, sy = Math.round(sprite.getV0() * atlasH) / cell;
            int ex = sx + sprite.contents().width() / cell, ey = sy + sprite.contents().height() / cell;
            // Codes up to 255 wrap to negative Java bytes, but the texture reads the same bits as
            // unsigned, so 255 samples as 1.0.
            byte code = (byte) (int) entry.getValue();
            // Clamped to the grid; sprites that overlap overwrite in map order.
            for (int y = Math.max(0, sy); y < Math.min(gh, ey); y++)
                for (int x = Math.max(0, sx); x < Math.min(gw, ex); x++) pixels[y * gw + x] = code;
        }
        upload(pixels, gw, gh);
        GalneFenClient.LOG.info("material sprite table: {} sprites, {}-texel cells, {}x{}", spriteCode.size(), cell, gw, gh);
    }

    /**
     * Codes one quad's sprite for a classed block and merges it; 0 means the sprite is left
     * uncoded.
     */
    private static void note(java.util.IdentityHashMap<TextureAtlasSprite, Integer> spriteCode,
                             BakedQuad quad, Kind kind, java.util.Map<String, Integer> rowByName,
                             net.minecraft.server.packs.resources.ResourceManager resources,
                             java.util.Map<net.minecraft.resources.Identifier, Boolean> vanillaSprite,
                             boolean requireCauldron) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        if (sprite == null) return;
        net.minecraft.resources.Identifier spriteId = sprite.contents().name();
        String path = spriteId.getPath();
        // Rows are keyed without the "block/" prefix.
        if (path.startsWith("block/")) path = path.substring("block/".length()); // sprite paths nest under block/
        if (requireCauldron && !path.contains("cauldron")) return;
        // A sprite counts as vanilla only if its texture resource comes from the pack id
        // "vanilla", so a resource pack overriding the texture makes it non-vanilla.
        boolean vanilla = vanillaSprite.computeIfAbsent(spriteId, id -> {
            net.minecraft.resources.Identifier file = net.minecraft.resources.Identifier.tryBuild(
                id.getNamespace(), "textures/" + id.getPath() + ".png");
            return file != null && resources.getResource(file)
                .map(r -> "vanilla".equals(r.sourcePackId())).orElse(false);
        });
        // Rows only name minecraft sprites, so a same-named sprite from another namespace finds no
        // row.
        Integer row = "minecraft".equals(spriteId.getNamespace()) ? rowByName.get(path) : null; // rows only name minecraft sprites
        int code;
        // ORE gives row+1 or 255; PATINA gives 0 when lit, 58 when vanilla, else 255; SPRITE_ONLY
        // gives row+1 or 0; SOLID gives 0 when lit, then row+1, then 128+cls. For example
        // redstone_lamp is SPRITE_ONLY, so "redstone_lamp_on" skips the lit test and gets row 29,
        // code 30.
        switch (kind.family()) {
            case ORE -> code = (vanilla && row != null) ? row + 1 : 255;
            case PATINA -> code = (LIT_GUARD && isLit(path)) ? 0 : (vanilla ? ROW_PATINA + 1 : 255);
            case SPRITE_ONLY -> code = (vanilla && row != null) ? row + 1 : 0;
            // With LIT_GUARD, a path also counts as lit when it ends in "_on"; without it, only
            // "_lit" does.
            default -> code = (LIT_GUARD ? isLit(path) : path.contains("_lit")) ? 0
                : (vanilla && row != null) ? row + 1 : 128 + kind.cls();
        }
        // Zero is never stored, so a skipped sprite stays free for later passes such as known.
        if (code != 0) merge(spriteCode, sprite, code);
    }

    /**
     * Every sprite on a leaf model gets LEAF, or 255 if another pass already coded it differently.
     */
    private static void leaf(java.util.IdentityHashMap<TextureAtlasSprite, Integer> spriteCode, BakedQuad quad) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        if (sprite != null) merge(spriteCode, sprite, LEAF);
    }

    // Marks vanilla sprites used only by unclassed blocks, so they keep the mean match.
    private static void known(java.util.IdentityHashMap<TextureAtlasSprite, Integer> spriteCode,
                              int atlasW, int atlasH, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts,
                              RandomSource random, net.minecraft.server.packs.resources.ResourceManager resources,
                              java.util.Map<net.minecraft.resources.Identifier, Boolean> vanillaSprite) {
        // One grid, the finest cell among the already coded sprites.
        int grid = MAX_SIDE;
        for (TextureAtlasSprite sprite : spriteCode.keySet()) grid = Math.min(grid, cellOf(sprite, atlasW, atlasH)); // one grid, the finest known sprite's
        java.util.Set<TextureAtlasSprite> used = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        java.util.Set<TextureAtlasSprite> modeled = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        // Sprites of classed minecraft blocks go into used; sprites of every other block, from any
        // namespace, go into modeled.
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            boolean guarded = "minecraft".equals(id.getNamespace()) && kindOf(id.getPath()) != null;
            for (net.minecraft.world.level.block.state.BlockState state : block.getStateDefinition().getPossibleStates()) {
                BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
                if (model == null) continue;
                parts.clear();
                random.setSeed(42L);
                model.collectParts(random, parts);
                for (var part : parts) {
                    for (Direction dir : Direction.values())
                        for (BakedQuad quad : part.getQuads(dir)) {
                            TextureAtlasSprite sprite = quad.materialInfo().sprite();
                            if (sprite != null) (guarded ? used : modeled).add(sprite);
                        }
                    for (BakedQuad quad : part.getQuads(null)) {
                        TextureAtlasSprite sprite = quad.materialInfo().sprite();
                        if (sprite != null) (guarded ? used : modeled).add(sprite);
                    }
                }
            }
        }
        for (TextureAtlasSprite sprite : modeled) {
            // A sprite already coded or shared with a classed block does not become NONE.
            if (spriteCode.containsKey(sprite) || used.contains(sprite)) continue;
            net.minecraft.resources.Identifier id = sprite.contents().name();
            if (!"minecraft".equals(id.getNamespace())) continue;
            if (!vanillaSprite.computeIfAbsent(id, name -> {
                    net.minecraft.resources.Identifier file = net.minecraft.resources.Identifier.tryBuild(
                        name.getNamespace(), "textures/" + name.getPath() + ".png");
                    return file != null && resources.getResource(file)
                        .map(r -> "vanilla".equals(r.sourcePackId())).orElse(false);
                })) continue;
            // Adding a finer-aligned sprite would shrink the cell rebuild computes next, so such
            // sprites are left out and the grid keeps its size.
            if (cellOf(sprite, atlasW, atlasH) < grid) continue; // finer than the grid: left to the mean match
            spriteCode.put(sprite, NONE);
        }
    }

    /**
     * Same alignment measure as rebuild's cell loop, for one sprite.
     */
    private static int cellOf(TextureAtlasSprite sprite, int atlasW, int atlasH) {
        int sx = Math.round(sprite.getU0() * atlasW), sy = Math.round(sprite.getV0() * atlasH);
        return Math.min(Math.min(pow2Divisor(sx), pow2Divisor(sy)),
            Math.min(pow2Divisor(sprite.contents().width()), pow2Divisor(sprite.contents().height())));
    }

    /**
     * Matches names like "furnace_front_lit" or "redstone_lamp_on".
     */
    private static boolean isLit(String path) {
        return path.contains("_lit") || path.endsWith("_on");
    }

    /**
     * The first code sticks; any different later code turns the sprite into 255, and 255 stays
     * 255.
     */
    private static void merge(java.util.IdentityHashMap<TextureAtlasSprite, Integer> spriteCode, TextureAtlasSprite sprite, int code) {
        Integer prior = spriteCode.putIfAbsent(sprite, code);
        if (prior != null && prior != code) spriteCode.put(sprite, 255); // conflicting codes on one sprite
    }

    /**
     * Code given to CTM tile sprites of a classed block, independent of tile names.
     */
    private static int repaintCode(Kind kind) {
        return switch (kind.family()) {
            case ORE, PATINA -> 255;
            case SOLID -> 128 + kind.cls();
            default -> 0; // SPRITE_ONLY: no repaint
        };
    }

    /**
     * lowestOneBit is the largest power of two dividing the value, so 48 gives 16 and 40 gives 8.
     */
    private static int pow2Divisor(int value) {
        return value == 0 ? MAX_SIDE : Integer.lowestOneBit(value);
    }

    /**
     * Callers pass exactly w*h bytes; the texture is created or recreated only when there is none
     * or the size changed, otherwise only its contents are overwritten.
     */
    private void upload(byte[] pixels, int w, int h) {
        if (texture == null || w != width || h != height) {
            // Releases the old texture and view before the new ones replace them.
            close();
            GpuDevice device = RenderSystem.getDevice();
            texture = device.createTexture(() -> "galnefen/material_sprites",
                5, GpuFormat.R8_UNORM, w, h, 1, 1);
            view = device.createTextureView(texture);
            width = w;
            height = h;
        }
        // A fresh direct buffer in native order per upload, flipped so the write reads from
        // position 0.
        ByteBuffer direct = ByteBuffer.allocateDirect(w * h).order(ByteOrder.nativeOrder());
        direct.put(pixels).flip();
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(
            texture, direct, 0, 0, 0, 0, w, h);
    }

    @Override
    public void close() {
        // Fields are nulled after closing, so a second call does nothing and a later view() or
        // upload creates new objects.
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null;
        texture = null;
    }
}

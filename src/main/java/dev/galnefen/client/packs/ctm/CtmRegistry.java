package dev.galnefen.client.packs.ctm;

import com.mojang.blaze3d.platform.NativeImage;

import dev.galnefen.client.packs.OptiProperties;
import dev.galnefen.client.packs.entity.EmissiveTextures;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded Connected Textures rules, and everything the renderer needs to
 * turn them into model wrappers.
 *
 * Continuity already connects textures, so when it is installed and no force
 * is set the pass stays out of the way.
 */
public final class CtmRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("GalneFen/CTM");

    private CtmRegistry() {
    }

    /** Whether this pass applies connections at all, given what else runs. */
    public static boolean enabled() {
        String force = System.getProperty("galnefen.ctm");
        if ("false".equals(force)) return false;
        // Continuity only holds this pass back when the property is neither "true" nor "false".
        // Any other value counts as unset.
        if (!"true".equals(force) && CONTINUITY) {
            // The flag only keeps the log quiet. Two threads can both read it as false, and then
            // the line is logged twice.
            if (!continuityLogged) {
                continuityLogged = true;
                LOG.info("CTM: Continuity is installed; leaving connected textures to it");
            }
            return false;
        }
        return true;
    }

    private static final boolean CONTINUITY =
            FabricLoader.getInstance().isModLoaded("continuity");
    private static volatile boolean continuityLogged;

    private static volatile List<CtmRule> rules = List.of();
    private static volatile Map<Identifier, Identifier> tileResources = Map.of();

    /** Rules in the order they are tried. */
    public static List<CtmRule> rules() {
        return rules;
    }

    /** Tile sprite id to the PNG that backs it, for the atlas uploader. */
    public static Map<Identifier, Identifier> tiles() {
        return tileResources;
    }

    /** Scans {@code optifine/ctm} in every namespace and builds the registry. */
    public static synchronized void load(ResourceManager manager) {
        List<CtmRule> out = new ArrayList<>();
        Map<Identifier, Identifier> tiles = new HashMap<>();
        if (enabled()) {
            Map<Identifier, Resource> found = manager.listResources(
                    "optifine/ctm", id -> id.getPath().endsWith(".properties"));
            List<Identifier> ordered = new ArrayList<>(found.keySet());
            // listResources gives no fixed order, so the ids are sorted to make priorities
            // repeatable between loads.
            ordered.sort(Comparator.comparing(Identifier::toString));
            // Pack order, so a later pack can win over an earlier one. Best
            // effort: on failure the indices stay -1 and path order decides.
            List<String> packIdList = new ArrayList<>();
            try {
                manager.listPacks().forEach(p -> packIdList.add(p.packId()));
            } catch (RuntimeException ignored) {
                // Pack order is an optimisation, not something loading needs.
            }

            int index = 0;
            for (Identifier id : ordered) {
                // A failure in one file is logged and that file is skipped; the other files still
                // load.
                try (InputStream in = found.get(id).open()) {
                    CtmRule rule = parse(id, OptiProperties.read(in), manager, tiles);
                    if (rule != null) {
                        // The index counts only accepted rules, so skipped files leave no gaps in
                        // the priorities.
                        rule.priority = index++; // path order is the tie-breaker
                        // indexOf gives -1 when the pack list could not be read or the pack is not
                        // in it.
                        rule.packIndex = packIdList.indexOf(found.get(id).sourcePackId());
                        out.add(rule);
                    }
                } catch (Exception e) {
                    LOG.warn("CTM: could not read {}: {}", id, e.toString());
                }
            }
            // matchTiles rules first; then, unless switched off, a later pack
            // before an earlier one; then path order.
            boolean packOrder = !"false".equals(System.getProperty("galnefen.ctmPackOrder"));
            out.sort((a, b) -> {
                int tiledA = a.matchTiles != null ? 1 : 0;
                int tiledB = b.matchTiles != null ? 1 : 0;
                // A rule with matchTiles sorts before every rule without it, whatever its pack or
                // path position.
                if (tiledA != tiledB) return tiledA != 0 ? -1 : 1;
                if (packOrder && a.packIndex != b.packIndex) {
                    // A higher pack index comes first. A rule whose pack was not found has index
                    // -1 and so sorts after every rule whose pack was found.
                    return Integer.compare(b.packIndex, a.packIndex);
                }
                return Integer.compare(a.priority, b.priority);
            });
        }
        // Shipped fallbacks go last, so a pack's own rule always comes first.
        Map<Identifier, BuiltinTile> builtin = new HashMap<>();
        // A fresh identity set per load; builtinGlass and builtinStone add to it, and it is
        // published as declined only after both have run.
        declinedBuilding = Collections.newSetFromMap(
                new IdentityHashMap<>());
        // Built-ins are skipped under Continuity, as in enabled(), but they are added even when
        // enabled() is false for a "false" force, since only "true" is tested here.
        if (!CONTINUITY || "true".equals(System.getProperty("galnefen.ctm"))) {
            builtinGlass(manager, out, builtin);
            if (STONE_APART) {
                // With ctmStoneApart off this runs from builtinGlass instead.
                builtinStone(manager, out, builtin);
            }
        }
        // The new maps and lists are built in locals and published at the end, so readers of the
        // volatile fields see either the old registry or the whole new one.
        builtinTiles = Map.copyOf(builtin);
        declined = Collections.unmodifiableSet(declinedBuilding);
        rules = List.copyOf(out);
        tileResources = Map.copyOf(tiles);
        // Cached coverage answers depend on the old rules, so they are dropped once the new ones
        // are published.
        COVERS.clear();
        if (!out.isEmpty()) {
            LOG.info("CTM: {} rule(s), {} tile texture(s)", out.size(), tiles.size());
        }
    }

    // --- parsing -----------------------------------------------------------

    private static CtmRule parse(Identifier source, OptiProperties props,
                                 ResourceManager rm, Map<Identifier, Identifier> tiles) {
        CtmRule rule = new CtmRule();
        rule.source = source.toString();
        String namespace = source.getNamespace();
        // The directory keeps its trailing slash, so tile names are joined to it directly. A file
        // at the namespace root gives an empty dir.
        String dir = source.getPath().substring(0, source.getPath().lastIndexOf('/') + 1);
        String base = source.getPath().substring(dir.length(),
                source.getPath().length() - ".properties".length());

        String method = OptiProperties.lower(props.get("method", "ctm")).strip();
        rule.methodName = method;
        rule.method = switch (method) {
            case "ctm", "glass" -> CtmRule.Method.CTM;
            case "ctm_compact" -> CtmRule.Method.CTM_COMPACT;
            case "overlay" -> CtmRule.Method.OVERLAY;
            case "overlay_ctm" -> CtmRule.Method.OVERLAY_CTM;
            case "overlay_random" -> CtmRule.Method.OVERLAY_RANDOM;
            case "overlay_repeat" -> CtmRule.Method.OVERLAY_REPEAT;
            case "overlay_fixed" -> CtmRule.Method.OVERLAY_FIXED;
            case "horizontal", "bookshelf" -> CtmRule.Method.HORIZONTAL;
            case "vertical" -> CtmRule.Method.VERTICAL;
            case "horizontal+vertical", "h+v" -> CtmRule.Method.HORIZONTAL_VERTICAL;
            case "vertical+horizontal", "v+h" -> CtmRule.Method.VERTICAL_HORIZONTAL;
            case "top" -> CtmRule.Method.TOP;
            case "random" -> CtmRule.Method.RANDOM;
            case "repeat" -> CtmRule.Method.REPEAT;
            case "fixed" -> CtmRule.Method.FIXED;
            default -> CtmRule.Method.UNSUPPORTED;
        };
        if (rule.method == CtmRule.Method.UNSUPPORTED) {
            LOG.info("CTM: {} uses method '{}', not supported yet; skipped", source, method);
            return null;
        }

        // Without matchBlocks, a file named block_<name> names its block.
        String blocks = props.get("matchBlocks");
        // A file named block_stone.properties with no matchBlocks matches "stone".
        if (blocks == null && base.startsWith("block_")) {
            blocks = base.substring("block_".length());
        }
        if (blocks != null) {
            rule.matchBlocks = parseBlocks(blocks, source);
        }
        String tileSprites = props.get("matchTiles");
        if (tileSprites != null) {
            rule.matchTiles = new HashSet<>();
            for (String tile : tileSprites.strip().split("\\s+")) {
                Identifier s = spriteIdOfName(tile, namespace, dir);
                if (s != null) rule.matchTiles.add(s);
            }
        }
        // A rule has to match something by block or by tile. An empty set from unknown names
        // counts as nothing.
        if ((rule.matchBlocks == null || rule.matchBlocks.isEmpty())
                && (rule.matchTiles == null || rule.matchTiles.isEmpty())) {
            LOG.warn("CTM: {} matches nothing; skipped", source);
            return null;
        }

        List<Identifier> tileList = new ArrayList<>();
        for (String t : props.get("tiles", "").strip().split("[\\s,]+")) {
            if (t.isEmpty()) continue;
            if (t.equals("<skip>")) {
                tileList.add(CtmRule.SKIP);
            } else if (t.equals("<default>")) {
                tileList.add(CtmRule.DEFAULT);
            } else {
                // The search for the dash starts at index 1, so a leading '-' is never read as a
                // range separator.
                int dash = t.indexOf('-', 1);
                if (dash > 0 && t.substring(0, dash).chars().allMatch(Character::isDigit)
                        && t.substring(dash + 1).chars().allMatch(Character::isDigit)) {
                    // A numeric range such as 0-46, one tile per number.
                    int lo = Integer.parseInt(t.substring(0, dash));
                    int hi = Integer.parseInt(t.substring(dash + 1));
                    // A reversed range such as 5-2 gives the same tiles as 2-5, in ascending
                    // order.
                    for (int n = Math.min(lo, hi); n <= Math.max(lo, hi); n++) {
                        tileList.add(tileSprite(namespace, dir + n, rm, tiles));
                    }
                } else {
                    tileList.add(tileRef(t, namespace, dir, rm, tiles));
                }
            }
        }
        rule.tiles = tileList;

        String[] weights = props.get("weights", "").strip().split("[\\s,]+");
        // Splitting an empty string gives one empty element, so that case means no weights were
        // given.
        if (weights.length > 0 && !weights[0].isEmpty()) {
            rule.weights = OptiProperties.ranges(List.of(weights))
                    .stream().mapToInt(Integer::intValue).toArray();
        }

        // Which faces the rule reaches at all: all, sides, top and bottom, or
        // any direction by name.
        String faces = props.get("faces");
        if (faces != null) {
            java.util.EnumSet<Direction> mask = java.util.EnumSet.noneOf(Direction.class);
            for (String token : faces.toLowerCase(java.util.Locale.ROOT).strip().split("[\\s,]+")) {
                switch (token) {
                    case "all" -> mask.addAll(java.util.EnumSet.allOf(Direction.class));
                    case "sides" -> mask.addAll(java.util.EnumSet.of(Direction.NORTH,
                            Direction.SOUTH, Direction.EAST, Direction.WEST));
                    case "top" -> mask.add(Direction.UP);
                    case "bottom" -> mask.add(Direction.DOWN);
                    default -> {
                        Direction d = Direction.byName(token);
                        if (d != null) mask.add(d);
                    }
                }
            }
            // If no token named a face, rule.faces keeps its default rather than an empty mask.
            if (!mask.isEmpty()) rule.faces = mask;
        }

        String connect = props.get("connect");
        rule.connect = connect != null
                ? switch (connect.strip().toLowerCase(java.util.Locale.ROOT)) {
                    case "tile" -> CtmRule.Connect.TILE;
                    case "state" -> CtmRule.Connect.STATE;
                    // Any unknown connect value falls back to BLOCK.
                    default -> CtmRule.Connect.BLOCK;
                }
                // Without connect: by block for a matchBlocks rule, by tile
                // otherwise.
                : (rule.matchBlocks != null ? CtmRule.Connect.BLOCK
                                            : CtmRule.Connect.TILE);

        // connectBlocks names blocks that join besides the matched ones.
        String connectBlocks = props.get("connectBlocks");
        if (connectBlocks != null) {
            rule.connectBlocks = parseBlocks(connectBlocks, source);
        }
        String connectTiles = props.get("connectTiles");
        if (connectTiles != null) {
            rule.connectTiles = new HashSet<>();
            for (String tile : connectTiles.strip().split("\\s+")) {
                Identifier s = spriteIdOfName(tile, namespace, dir);
                if (s != null) rule.connectTiles.add(s);
            }
        }

        // Overlay rules carry a tint index and a render layer.
        if (rule.overlay()) {
            rule.tintIndex = props.getInt("tintIndex", -1);
            rule.translucent = "translucent".equals(
                    OptiProperties.lower(props.get("layer", "cutout")).strip());
            if (props.has("tintBlock") && !CTM_BIOMES) {
                LOG.info("CTM: {} uses tintBlock, which is not applied", source);
            }
        }

        if (rule.method == CtmRule.Method.CTM_COMPACT) {
            for (Map.Entry<String, String> e : props.all().entrySet()) {
                if (!e.getKey().startsWith("ctm.")) continue;
                try {
                    int halfId = Integer.parseInt(e.getKey().substring(4).strip());
                    int half = Integer.parseInt(e.getValue().strip());
                    // A remap is kept only if its slot is within 0-46 and its tile index is within
                    // the tile list. An out-of-range entry is dropped without a warning.
                    if (halfId >= 0 && halfId <= 46 && half >= 0 && half < rule.tiles.size()) {
                        if (rule.compactReplace == null) {
                            // The table is made only once a valid entry exists, so
                            // rule.compactReplace stays null when there are no remaps.
                            rule.compactReplace = new int[47];
                            Arrays.fill(rule.compactReplace, -1);
                        }
                        rule.compactReplace[halfId] = half;
                    }
                } catch (NumberFormatException ignored) {
                    // ctm.file entries and the like are not slot remaps.
                }
            }
        }

        rule.innerSeams = Boolean.parseBoolean(props.get("innerSeams", "false").strip());

        String heights = props.get("heights");
        if (heights != null) {
            List<int[]> bands = OptiProperties.intervals(heights);
            if (bands == null || bands.isEmpty()) {
                LOG.warn("CTM: {} heights '{}' could not be read; the rule is skipped", source, heights);
                return null;
            }
            // For bands 0-10 and 50-60 the envelope is 0-60, and the band list then excludes
            // 11-49.
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            for (int[] band : bands) {
                lo = Math.min(lo, band[0]);
                hi = Math.max(hi, band[1]);
            }
            // minY/maxY hold the envelope; the bands narrow it.
            rule.minY = lo;
            rule.maxY = hi;
            // Setting ctmHeightList to false keeps only the envelope, so the gaps between bands
            // also match.
            if (!"false".equals(System.getProperty("galnefen.ctmHeightList"))) {
                rule.heights = bands;
            }
        } else {
            rule.minY = props.getInt("minHeight", rule.minY);
            rule.maxY = props.getInt("maxHeight", rule.maxY);
        }
        // Clamped to 0-9: a value of 20 gives 9, and -3 gives 0.
        rule.randomLoops = Math.max(0, Math.min(9,
                props.getInt("randomLoops", 0)));
        String symmetry = props.get("symmetry");
        if (symmetry != null) {
            rule.symmetry = switch (symmetry.strip().toLowerCase(java.util.Locale.ROOT)) {
                case "opposite" -> CtmRule.Symmetry.OPPOSITE;
                case "all" -> CtmRule.Symmetry.ALL;
                default -> CtmRule.Symmetry.NONE;
            };
        }
        rule.linked = Boolean.parseBoolean(props.get("linked", "false").strip());
        // The width and height are at least 1, so later division or modulo by them never sees
        // zero.
        rule.width = Math.max(1, props.getInt("width", 1));
        rule.height = Math.max(1, props.getInt("height", 1));

        String biomeList = props.get("biomes");
        if (biomeList != null && CTM_BIOMES) {
            rule.biomes = new HashSet<>();
            for (String tok : biomeList.strip().split("\\s+")) {
                if (tok.isEmpty()) continue;
                if (tok.startsWith("!")) {
                    // One "!" token makes the whole list negated, not just that entry.
                    rule.biomesNeg = true;
                    tok = tok.substring(1);
                }
                // The namespace is cut off, so minecraft:plains and plains are stored the same.
                int colon = tok.indexOf(':');
                rule.biomes.add((colon >= 0 ? tok.substring(colon + 1) : tok)
                        .toLowerCase(java.util.Locale.ROOT));
            }
            if (rule.biomes.isEmpty()) rule.biomes = null;
        } else if (biomeList != null || props.has("name")) {
            LOG.info("CTM: {} uses biomes/name conditions, which are not applied", source);
        }
        String tintBlock = props.get("tintBlock");
        if (tintBlock != null && CTM_BIOMES && rule.overlay()) {
            Identifier tbId = Identifier.tryParse(tintBlock.strip());
            if (tbId != null) {
                java.util.Optional<Block> tb = BuiltInRegistries.BLOCK.getOptional(tbId);
                if (tb.isPresent()) {
                    rule.tintBlock = tb.get().defaultBlockState();
                } else {
                    LOG.warn("CTM: {} tintBlock '{}' is not a block", source, tintBlock);
                }
            }
        }

        // This check comes last because requiredTiles() can depend on the method and on fields set
        // above.
        if (rule.tiles.size() < rule.requiredTiles()) {
            LOG.warn("CTM: {} method '{}' needs {} tiles, has {}; skipped",
                    source, method, rule.requiredTiles(), rule.tiles.size());
            return null;
        }
        return rule;
    }

    // --- built-in fallback rules -------------------------------------------

    /**
     * One built-in tile: the texture it is cut from, which kind of tile to
     * synthesise from it, and whether its interior is made transparent.
     */
    public record BuiltinTile(Identifier texture, int kind, boolean clearInterior) {
    }

    private static volatile Map<Identifier, BuiltinTile> builtinTiles = Map.of();

    /** Built-in synthesised tiles, by id, for the atlas uploader. */
    public static Map<Identifier, BuiltinTile> builtinTiles() {
        return builtinTiles;
    }

    /**
     * Built-in connected glass for plain and stained glass blocks and panes,
     * synthesised from each block's own frame texture. A block a pack rule
     * already covers is left to the pack.
     */
    private static void builtinGlass(ResourceManager rm, List<CtmRule> out,
                                     Map<Identifier, BuiltinTile> tiles) {
        if ("false".equals(System.getProperty("galnefen.ctmBuiltinGlass"))) return;
        // A tune value of 0 switches the built-in glass off.
        if ("0".equals(tuneValue("ctmGlass"))) return;
        // With glass streaks on, plain glass keeps its interior.
        boolean noStreaks = "1".equals(tuneValue("glassStreaks"));
        // {solid, pane} block pairs: plain glass and every dye colour.
        List<Block[]> families = new ArrayList<>();
        families.add(new Block[]{Blocks.GLASS, Blocks.GLASS_PANE});
        for (DyeColor colour : DyeColor.values()) {
            Block solid = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace(colour.getSerializedName() + "_stained_glass"));
            Block pane = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace(colour.getSerializedName() + "_stained_glass_pane"));
            // If a colour's stained glass or pane cannot be looked up, that colour is left out and
            // the rest are still built.
            if (solid != null && pane != null) families.add(new Block[]{solid, pane});
        }
        int built = 0;
        for (Block[] family : families) {
            Identifier blockId = BuiltInRegistries.BLOCK.getKey(family[0]);
            Identifier blockModel = Identifier.fromNamespaceAndPath(
                    blockId.getNamespace(), "block/" + blockId.getPath());
            Identifier frame = Identifier.fromNamespaceAndPath(
                    blockModel.getNamespace(), "textures/" + blockModel.getPath() + ".png");
            // The pair is checked against pack rules only, because the built-ins are added to out
            // after all pack rules.
            if (packSpeaksFor(out, family, blockModel)) continue; // a pack has its say
            // Only a texture that looks like a framed pane is built from.
            if (!vanillaFrame(rm, frame)) {
                // Both blocks of the pair are declined, so renderers can tell that this glass has
                // no built-in rule.
                declinedBuilding.add(family[0]);
                declinedBuilding.add(family[1]);
                continue;
            }

            List<Identifier> ids = new ArrayList<>();
            // Plain glass gets a clear interior unless streaks are wanted;
            // stained glass keeps its tinted centre.
            boolean clear = !noStreaks && family[0] == Blocks.GLASS
                    && (CLEAR_ANY_GLASS || fromVanilla(rm, frame));
            // Tile kinds 0-4 are the five border variants that synthesiseTile paints.
            for (int kind = 0; kind < 5; kind++) {
                Identifier tile = Identifier.fromNamespaceAndPath("galnefen",
                        "builtin_ctm/" + blockId.getPath() + "_" + kind);
                tiles.put(tile, new BuiltinTile(frame, kind, clear));
                ids.add(tile);
            }
            // Both blocks share the same five tiles. Only the pane rule is given inner seams.
            out.add(builtinRule(family[0], blockModel, ids, true));
            out.add(builtinRule(family[1], blockModel, ids, false));
            built++;
        }
        if (built > 0) {
            LOG.info("CTM: built-in connected glass for {} glass colour(s)", built);
        }
        // Stone is added after glass on either path, so the rule order does not depend on this
        // flag.
        if (!STONE_APART) {
            // Appended here so its rules come after glass.
            builtinStone(rm, out, tiles);
        }
    }

    /** Clear the interior of plain glass even when its frame comes from a pack. */
    private static final boolean CLEAR_ANY_GLASS =
            Boolean.getBoolean("galnefen.ctmClearAnyGlass");

    /**
     * Whether the stone built-ins are added on their own from {@link #load},
     * rather than from the end of {@link #builtinGlass}.
     */
    private static final boolean STONE_APART =
            !"false".equals(System.getProperty("galnefen.ctmStoneApart"));

    /**
     * The sandstone and bookshelf built-ins. Like the glass ones they are
     * plain rules after the pack's, so a pack rule is always found first.
     */
    private static void builtinStone(ResourceManager rm, List<CtmRule> out,
                                     Map<Identifier, BuiltinTile> tiles) {
        if ("false".equals(System.getProperty("galnefen.ctmBuiltinStone"))) return;
        if ("0".equals(tuneValue("ctmSandstone"))) return;

        // Sandstone: a top rule whose side tile drops the cap band.
        for (Block block : new Block[]{Blocks.SANDSTONE, Blocks.RED_SANDSTONE}) {
            Identifier model = Identifier.withDefaultNamespace(
                    "block/" + BuiltInRegistries.BLOCK.getKey(block).getPath());
            Identifier frame = Identifier.withDefaultNamespace("textures/" + model.getPath() + ".png");
            if (packSpeaksFor(out, new Block[]{block, block}, model)) continue;
            // Sandstone is built only from a vanilla texture, because the cap band cut assumes
            // vanilla layout.
            if (!fromVanilla(rm, frame)) {
                declinedBuilding.add(block);
                continue;
            }
            Identifier tile = Identifier.fromNamespaceAndPath("galnefen",
                    "builtin_ctm/" + model.getPath().substring("block/".length()) + "_capless");
            tiles.put(tile, new BuiltinTile(frame, TILE_CAPLESS, false));
            CtmRule rule = builtinRule(block, model, List.of(tile), false);
            rule.method = CtmRule.Method.TOP;
            rule.methodName = "top";
            out.add(rule);
        }

        // Bookshelves: a horizontal rule over four tiles cut from the frame.
        Block shelf = Blocks.BOOKSHELF;
        Identifier shelfModel = Identifier.withDefaultNamespace("block/bookshelf");
        Identifier shelfFrame = Identifier.withDefaultNamespace("textures/block/bookshelf.png");
        // The shelf is declined only when no pack rule covers it and its texture is from a pack.
        // When a pack rule covers it, it is just skipped.
        if (!packSpeaksFor(out, new Block[]{shelf, shelf}, shelfModel)
                && !fromVanilla(rm, shelfFrame)) {
            // A pack texture without a pack rule: nothing is built from it.
            declinedBuilding.add(shelf);
        }
        if (packSpeaksFor(out, new Block[]{shelf, shelf}, shelfModel)
                || !fromVanilla(rm, shelfFrame)) {
            return;
        }
        List<Identifier> ids = new ArrayList<>();
        for (int kind = 0; kind < 4; kind++) {
            Identifier tile = Identifier.fromNamespaceAndPath("galnefen",
                    "builtin_ctm/bookshelf_" + kind);
            tiles.put(tile, new BuiltinTile(shelfFrame, TILE_SHELF + kind, false));
            ids.add(tile);
        }
        CtmRule rule = builtinRule(shelf, shelfModel, ids, false);
        rule.method = CtmRule.Method.HORIZONTAL;
        rule.methodName = "horizontal";
        rule.innerSeams = true;
        out.add(rule);
    }

    /**
     * Blocks whose built-in rule was not built because their texture is not
     * one it can be built from; {@code declinedBuilding} collects them during
     * a load and {@code declined} is the published set.
     */
    private static volatile Set<Block> declined = Set.of();
    /**
     * Each load replaces this with a fresh set, so it only holds the declines from the current
     * load.
     */
    private static Set<Block> declinedBuilding = new HashSet<>();

    /** Tile kinds the built-ins use beyond the glass kinds 0-4. */
    static final int TILE_CAPLESS = 10;
    static final int TILE_SHELF = 20;

    /** Whether the built-in rule for this block was declined at the last load. */
    public static boolean builtinDeclined(Block block) {
        return declined.contains(block);
    }

    /** Whether a file was supplied by the vanilla jar rather than a pack. */
    private static boolean fromVanilla(ResourceManager rm, Identifier id) {
        // A missing file counts as not vanilla.
        return rm.getResource(id)
                .map(r -> "vanilla".equals(r.sourcePackId()))
                .orElse(false);
    }

    private static CtmRule builtinRule(Block block, Identifier modelId, List<Identifier> tiles,
                                       boolean pane) {
        CtmRule rule = new CtmRule();
        rule.source = "galnefen:builtin_ctm/" + BuiltInRegistries.BLOCK.getKey(block).getPath();
        rule.method = CtmRule.Method.CTM_COMPACT;
        rule.methodName = "ctm_compact";
        // Every state of the block, with no property conditions.
        rule.matchBlocks = new HashMap<>();
        rule.matchBlocks.put(block, new ArrayList<>(List.of(new HashMap<>())));
        rule.matchTiles = new HashSet<>(Set.of(modelId));
        rule.tiles = List.copyOf(tiles);
        rule.connect = CtmRule.Connect.BLOCK;
        rule.innerSeams = pane;
        // Built-ins sort after the file-loaded rules of their tier.
        rule.priority = Integer.MAX_VALUE;
        rule.packIndex = -1;
        return rule;
    }

    /** Whether a loaded rule already covers either block of the pair or its texture. */
    private static boolean packSpeaksFor(List<CtmRule> loaded, Block[] family, Identifier texture) {
        for (CtmRule rule : loaded) {
            // A match on the model's texture id counts as covering the block, even with no block
            // match.
            if (rule.matchTiles != null && rule.matchTiles.contains(texture)) {
                return true;
            }
            if (rule.matchBlocks != null
                    && (rule.matchBlocks.containsKey(family[0]) || rule.matchBlocks.containsKey(family[1]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a texture looks like a glass frame: square, a multiple of 16
     * wide, and with a border one sixteenth wide that is clearly more opaque
     * than the interior.
     */
    private static boolean vanillaFrame(ResourceManager rm, Identifier texture) {
        Optional<Resource> resource = rm.getResource(texture);
        if (resource.isEmpty()) return false;
        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Only a square texture whose side is a multiple of 16 qualifies. At 32 pixels the
            // border is 2 pixels thick.
            if (width != height || width < 16 || width % 16 != 0) return false;
            int border = width / 16;
            double borderAlpha = 0.0;
            double innerAlpha = 0.0;
            int borderCount = 0;
            int innerCount = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = image.getPixel(x, y) >>> 24 & 0xff;
                    boolean edge = x < border || y < border || x >= width - border || y >= height - border;
                    if (edge) {
                        borderAlpha += alpha;
                        borderCount++;
                    } else {
                        innerAlpha += alpha;
                        innerCount++;
                    }
                }
            }
            // The average border alpha has to exceed the average interior alpha by more than 30
            // out of 255.
            return borderCount > 0 && innerCount > 0
                    && borderAlpha / borderCount > innerAlpha / innerCount + 30.0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Paints one built-in tile from its frame. Glass kinds 0-4 keep or
     * replace the border: 0 keeps all of it, 1 none, 2 drops the top and
     * bottom edges, 3 the left and right edges, 4 all edges but keeps the
     * corners. {@link #TILE_CAPLESS} repeats the band below the cap over it;
     * the shelf kinds replace the left edge, the right edge, both or neither.
     */
    public static NativeImage synthesiseTile(NativeImage frame, int kind, boolean clearInterior) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // At least one pixel, so textures narrower than 16 still have a border.
        int border = Math.max(1, width / 16);
        if (kind != TILE_CAPLESS && (kind < TILE_SHELF || kind >= TILE_SHELF + 4)) {
            boolean dropSides = kind == 1 || kind == 3 || kind == 4;
            boolean dropEnds = kind == 1 || kind == 2 || kind == 4;
            boolean dropCorners = kind == 1;
            NativeImage tile = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean edgeX = x < border || x >= width - border;
                    boolean edgeY = y < border || y >= height - border;
                    int sx = x;
                    int sy = y;
                    // Corners are redrawn only for kind 1. Kind 4 keeps its corners and drops the
                    // edges between them.
                    if (edgeX && edgeY) {
                        if (dropCorners) {
                            // Clamping takes the nearest interior pixel, which stretches the
                            // interior out over the dropped border.
                            sx = Math.clamp(x, border, width - 1 - border);
                            sy = Math.clamp(y, border, height - 1 - border);
                        }
                    } else if (edgeX) {
                        if (dropSides) {
                            sx = Math.clamp(x, border, width - 1 - border);
                        }
                    } else if (edgeY && dropEnds) {
                        sy = Math.clamp(y, border, height - 1 - border);
                    }
                    int pixel = frame.getPixel(sx, sy);
                    // Interior pixels lose their alpha when the interior is cleared.
                    if (clearInterior && sx >= border && sx < width - border
                            && sy >= border && sy < height - border) {
                        // This zeroes the alpha byte of the ARGB pixel, leaving the colour.
                        pixel &= 0xffffff;
                    }
                    tile.setPixel(x, y, pixel);
                }
            }
            return tile;
        }
        boolean capless = kind == TILE_CAPLESS;
        int shelf = kind - TILE_SHELF;
        // Shelf kinds: 0 drops the right edge, 1 drops both, 2 drops the left, 3 drops neither.
        boolean dropLeft = !capless && (shelf == 1 || shelf == 2);
        boolean dropRight = !capless && (shelf == 0 || shelf == 1);
        NativeImage tile = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x;
                int sy = y;
                // The top three border widths are copied from the three bands below them. At 16
                // pixels, rows 0-2 come from rows 3-5.
                if (capless && y < 3 * border) {
                    sy = y + 3 * border;
                }
                if (dropLeft && x < border) {
                    sx = border;
                }
                if (dropRight && x >= width - border) {
                    sx = width - 1 - border;
                }
                tile.setPixel(x, y, frame.getPixel(sx, sy));
            }
        }
        return tile;
    }

    /** A tune setting from {@code galnefen.tune.<name>}, rounded to a whole number, or null. */
    private static String tuneValue(String name) {
        String value = System.getProperty("galnefen.tune." + name);
        if (value == null) return null;
        try {
            // The value is rounded, so "0.4" reads as "0" and turns a feature off, and "0.6" reads
            // as "1".
            return Integer.toString(Math.round(Float.parseFloat(value.trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --- file helpers ------------------------------------------------------

    /**
     * Registers a tile texture by its path and returns its sprite id, or
     * {@link CtmRule#DEFAULT} when the file is missing.
     */
    private static Identifier tileSprite(String namespace, String pathPng, ResourceManager rm,
                                         Map<Identifier, Identifier> tiles) {
        // pathPng is the texture path without ".png"; the sprite is keyed by it.
        Identifier res = Identifier.tryBuild(namespace, pathPng + ".png");
        Identifier spriteId = Identifier.tryBuild(namespace, pathPng);
        // A path that does not make a valid id falls back to the default texture instead of
        // failing the rule.
        if (res == null || spriteId == null) return CtmRule.DEFAULT;
        if (rm.getResource(res).isEmpty()) {
            LOG.warn("CTM: tile {} not found", res);
            return CtmRule.DEFAULT;
        }
        tiles.put(spriteId, res);
        // A tile's emissive sibling is stitched too.
        Identifier emRes = EmissiveBlocks.siblingResource(spriteId);
        if (emRes != null && rm.getResource(emRes).isPresent()) {
            // The emissive sprite is keyed by the tile path plus the configured suffix, next to
            // its base sprite.
            Identifier emalId = Identifier.tryBuild(namespace, pathPng + EmissiveTextures.suffix());
            if (emalId != null) tiles.put(emalId, emRes);
        }
        return spriteId;
    }

    /**
     * A tile reference from a rule file: {@code ns:path}, {@code ./path},
     * {@code ~/path}, {@code /path}, a {@code textures/} or {@code optifine/}
     * path, or a bare name beside the rule file.
     */
    private static Identifier tileRef(String raw, String namespace, String dir,
                                      ResourceManager rm, Map<Identifier, Identifier> tiles) {
        String t = raw.endsWith(".png") ? raw.substring(0, raw.length() - 4) : raw;
        String ns = namespace;
        String path;
        if (t.contains(":")) {
            // An explicit namespace replaces the rule's namespace for this tile.
            ns = t.substring(0, t.indexOf(':'));
            path = t.substring(t.indexOf(':') + 1);
            // A qualified name without a directory is a block texture.
            if (!path.contains("/")) {
                path = "textures/block/" + path;
            } else if (!path.startsWith("textures/") && !path.startsWith("optifine/")) {
                path = "textures/" + path;
            }
        } else {
            // Only the minecraft assets prefix is removed. Other namespaces' asset paths are read
            // as bare names.
            if (t.startsWith("assets/minecraft/")) t = t.substring("assets/minecraft/".length());
            if (t.startsWith("./")) {
                path = dir + t.substring(2);
            } else if (t.startsWith("~/")) {
                path = "optifine/" + t.substring(2);
            } else if (t.startsWith("/")) {
                path = "optifine/" + t.substring(1);
            } else if (!t.startsWith("textures/") && !t.startsWith("optifine/")) {
                // A bare name is a sibling of the rule file.
                path = dir + t;
            } else {
                path = t;
            }
        }
        if (path.startsWith("textures/")) {
            // A textures/ path names an existing sprite, so it is not registered as a tile.
            return Identifier.tryBuild(ns, path.substring("textures/".length()));
        }
        if (path.startsWith("optifine/")) {
            return tileSprite(ns, path, rm, tiles); // path-bound registration
        }
        // A ./ or bare path outside optifine/ becomes the default texture.
        return CtmRule.DEFAULT;
    }

    /**
     * A {@code matchTiles} or {@code connectTiles} entry as a sprite id:
     * {@code ns:name}, a {@code textures/} path, an {@code optifine/} path in
     * the rule's namespace, or a bare block texture name.
     */
    private static Identifier spriteIdOfName(String name, String namespace, String dir) {
        String path = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        // Unqualified names default to minecraft, unlike tile references, which use the rule's
        // namespace.
        String ns = "minecraft";
        if (path.contains(":")) {
            ns = path.substring(0, path.indexOf(':'));
            path = path.substring(path.indexOf(':') + 1);
        }
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        } else if (path.startsWith("optifine/")) {
            // An optifine/ path stays in the rule's namespace, as tiles do.
            return Identifier.tryBuild(namespace, path);
        } else if (!path.contains("/")) {
            path = "block/" + path;
        }
        return Identifier.tryBuild(ns, path);
    }

    // --- condition parsing -------------------------------------------------

    /** Whether biomes and tintBlock conditions are applied; off with {@code galnefen.ctmBiomes=false}. */
    static final boolean CTM_BIOMES =
            !"false".equals(System.getProperty("galnefen.ctmBiomes"));

    /**
     * Parses a block list: {@code [namespace:]name} followed by optional
     * {@code :property=value,value} conditions. Unknown blocks are logged and
     * skipped; unknown properties are ignored.
     */
    private static Map<Block, List<Map<Property<?>, Set<String>>>> parseBlocks(String raw, Identifier source) {
        Map<Block, List<Map<Property<?>, Set<String>>>> out = new HashMap<>();
        for (String spec : raw.strip().split("\\s+")) {
            if (spec.isEmpty()) continue;
            String[] parts = spec.split(":");
            String namespace = "minecraft";
            int at = 0;
            // "stone:variant=x" has "=" in its second part, so it is read as the name plus
            // conditions, not as a namespace.
            if (parts.length >= 2 && !parts[1].contains("=")) {
                namespace = parts[0];
                at = 1;
            }
            Identifier id = Identifier.tryBuild(namespace, parts[at]);
            if (id == null) continue;
            java.util.Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
            if (block.isEmpty()) {
                LOG.info("CTM: {} names unknown block '{}'", source, id);
                continue;
            }

            // Anything after the name is a blockstate condition, such as
            // facing=down, limiting the rule to the states it names.
            Map<Property<?>, Set<String>> conditions = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) continue;
                Property<?> prop = block.get().getStateDefinition().getProperty(parts[i].substring(0, eq));
                if (prop == null) continue;
                // The values stay as strings. A value a property cannot take is stored anyway and
                // never matches.
                conditions.put(prop, new LinkedHashSet<>(List.of(parts[i].substring(eq + 1).split(","))));
            }
            // One block listed twice gets two condition maps. Each one is a separate alternative.
            out.computeIfAbsent(block.get(), b -> new ArrayList<>()).add(conditions);
        }
        return out;
    }

    // --- model dispatch wrapper --------------------------------------------

    /**
     * Called for every block model as the set is assembled. The model is
     * wrapped in a {@link CtmModel} when rules claim it by block or tile, or
     * when emissive siblings need an overlay; otherwise it is returned as is.
     */
    public static net.minecraft.client.renderer.block.dispatch.BlockStateModel wrap(
            net.minecraft.client.renderer.block.dispatch.BlockStateModel base,
            net.minecraft.world.level.block.state.BlockState state) {
        // Continuity handles connected textures unless this pass is forced on.
        if (CONTINUITY && !"true".equals(System.getProperty("galnefen.ctm"))) {
            return base;
        }
        List<CtmRule> loaded = rules;
        // Emissive siblings also need the wrapper, to carry their overlay.
        boolean emissive = EmissiveTextures.suffix() != null;
        // With emissive on, models are wrapped even when there are no rules. Without it, no rules
        // means no wrapping.
        if (loaded.isEmpty() && !emissive || state == null) return base;
        Set<Identifier> sprites = null;
        List<CtmRule> claimed = new ArrayList<>();
        for (CtmRule rule : loaded) {
            if (rule.matchesBlock(state)) {
                claimed.add(rule);
            } else if (rule.matchTiles != null) {
                // Sprites are collected at most once per model, and only when some rule needs
                // them.
                if (sprites == null) sprites = spritesOf(base);
                for (Identifier tile : sprites) {
                    if (rule.matchTiles.contains(tile)) { claimed.add(rule); break; }
                }
            }
        }
        boolean glow = false;
        if (emissive) {
            // A model sprite or a claimed tile with an emissive sibling.
            var resources = net.minecraft.client.Minecraft.getInstance().getResourceManager();
            if (sprites == null) sprites = spritesOf(base);
            for (Identifier tile : sprites) {
                // Checks the model's own sprites before the claimed tiles.
                if (EmissiveBlocks.hasSibling(resources, tile)) { glow = true; break; }
            }
            if (!glow) {
                search:
                for (CtmRule r : claimed) {
                    for (Identifier t : r.tiles) {
                        if (t != CtmRule.SKIP && t != CtmRule.DEFAULT
                                && EmissiveBlocks.hasSibling(resources, t)) {
                            glow = true;
                            break search;
                        }
                    }
                }
            }
        }
        if (claimed.isEmpty() && !glow) return base;
        return new CtmModel(base, List.copyOf(claimed), glow);
    }

    private static Set<Identifier> spritesOf(net.minecraft.client.renderer.block.dispatch.BlockStateModel base) {
        Set<Identifier> out = new HashSet<>();
        List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed gives the same parts every time for models that pick variants at random.
        base.collectParts(net.minecraft.util.RandomSource.create(42), parts);
        for (var part : parts) {
            for (var d : net.minecraft.core.Direction.values()) {
                for (var quad : part.getQuads(d)) {
                    out.add(quad.materialInfo().sprite().contents().name());
                }
            }
            // Quads with no cull face are listed under null, so they are collected too.
            for (var quad : part.getQuads(null)) {
                out.add(quad.materialInfo().sprite().contents().name());
            }
        }
        return out;
    }

    /**
     * Whether this state's model is a {@link CtmModel} with rules, or a rule
     * matches the state's block. Answers are cached until the next reload or
     * model set change.
     */
    public static boolean covers(net.minecraft.world.level.block.state.BlockState state) {
        if (rules.isEmpty()) return false;
        // The model check reads the current model set. modelSetChanged has to clear the cache when
        // that set is replaced.
        return COVERS.computeIfAbsent(state, s -> {
            net.minecraft.client.renderer.block.dispatch.BlockStateModel model =
                    net.minecraft.client.Minecraft.getInstance().getModelManager()
                            .getBlockStateModelSet().get(s);
            if (model instanceof CtmModel loaded && loaded.hasRules()) return true;
            for (CtmRule rule : rules) {
                if (rule.matchesBlock(s)) return true;
            }
            return false;
        });
    }

    /** Drops the cached coverage answers after the model set changes. */
    public static void modelSetChanged() {
        COVERS.clear();
    }

    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState, Boolean>
            COVERS = new java.util.concurrent.ConcurrentHashMap<>();

    /** One atlas lookup per tile, not one per face per frame. Missing stays {@link CtmRule#DEFAULT}. */
    static Object[] sprites(CtmRule rule) {
        Object[] s = rule.sprites;
        // The resolved array is cached on the rule until atlasChanged clears it.
        if (s != null) return s;
        net.minecraft.client.renderer.texture.TextureAtlas atlas =
                net.minecraft.client.Minecraft.getInstance().getAtlasManager()
                        .getAtlasOrThrow(net.minecraft.data.AtlasIds.BLOCKS);
        net.minecraft.client.renderer.texture.TextureAtlasSprite missing =
                atlas.missingSprite();
        Object[] resolved = new Object[rule.tiles.size()];
        for (int i = 0; i < resolved.length; i++) {
            Identifier id = rule.tiles.get(i);
            if (id == CtmRule.SKIP || id == CtmRule.DEFAULT) {
                // SKIP and DEFAULT are kept as markers, so the array mixes sprites and ids.
                resolved[i] = id;
                continue;
            }
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = atlas.getSprite(id);
            // A tile absent from the atlas comes back as the missing sprite;
            // treat it as the default texture.
            resolved[i] = sprite == missing ? CtmRule.DEFAULT : sprite;
        }
        rule.sprites = resolved;
        return resolved;
    }

    /** The resolved sprite of every tile that has one, in tile order. */
    public static List<net.minecraft.client.renderer.texture.TextureAtlasSprite> tileSprites(
            CtmRule rule) {
        List<net.minecraft.client.renderer.texture.TextureAtlasSprite> out = new ArrayList<>();
        for (Object o : sprites(rule)) {
            if (o instanceof net.minecraft.client.renderer.texture.TextureAtlasSprite s) out.add(s);
        }
        return out;
    }

    /** Resolved sprites bind to the atlas they came from. */
    public static void atlasChanged() {
        // This reads the rules in use now; rules replaced by a later load are not touched.
        for (CtmRule rule : rules) rule.sprites = null;
    }

}

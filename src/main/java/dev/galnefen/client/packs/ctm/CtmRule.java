package dev.galnefen.client.packs.ctm;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A connected-texture rule. */
public final class CtmRule {
    /** The tile-selection methods. */
    public enum Method { CTM, CTM_COMPACT, HORIZONTAL, VERTICAL, HORIZONTAL_VERTICAL, VERTICAL_HORIZONTAL, TOP, RANDOM, REPEAT, FIXED, OVERLAY, OVERLAY_CTM, OVERLAY_RANDOM, OVERLAY_REPEAT, OVERLAY_FIXED, UNSUPPORTED }

    /** How connectedness to a neighbour is judged. */
    public enum Connect { BLOCK, TILE, STATE }

    public static final Identifier SKIP = Identifier.fromNamespaceAndPath("galnefen", "ctm_skip");
    public static final Identifier DEFAULT = Identifier.fromNamespaceAndPath("galnefen", "ctm_default");

    /** Where this rule came from; for error messages. */
    public String source;
    public int priority;
    /** Index into the pack stack. */
    public int packIndex;

    public Method method = Method.CTM;
    public String methodName = "ctm";

    /** Block(+state) match. */
    public Map<Block, List<Map<Property<?>, Set<String>>>> matchBlocks;
    /** Tile identifiers to match. */
    public Set<Identifier> matchTiles;
    /** Ordered tile list. */
    public List<Identifier> tiles;
    /** Faces this rule applies to. */
    public EnumSet<Direction> faces = EnumSet.allOf(Direction.class);
    /** How the neighbour is judged (see {@link Connect}). */
    public Connect connect = Connect.BLOCK;

    public boolean innerSeams;
    /** Inclusive world-Y range. */
    public int minY = Integer.MIN_VALUE, maxY = Integer.MAX_VALUE;
    public List<int[]> heights;
    public int[] weights;

    public int randomLoops;
    public Symmetry symmetry = Symmetry.NONE;

    public enum Symmetry { NONE, OPPOSITE, ALL }
    public boolean linked;

    /** Pattern size for the repeat methods (default 1x1). */
    public int width = 1, height = 1;

    /** {@code connect.blocks} — which neighbouring blocks count when drawing overlay edges. */
    public Map<Block, List<Map<Property<?>, Set<String>>>> connectBlocks;
    /** {@code connect.tiles} — which neighbouring tiles count when drawing overlay edges. */
    public Set<Identifier> connectTiles;
    /** The tint index given to this rule's quads (-1 if none). */
    public int tintIndex = -1;
    public Set<String> biomes;
    public boolean biomesNeg;
    /** Block state whose colour tints this rule's overlay tiles, or {@code null}. */
    public BlockState tintBlock;
    /** Whether this rule's overlay quads go into the translucent chunk layer instead of cutout. */
    public boolean translucent;

    public int[] compactReplace;

    /** Resolved tile sprites. */
    public volatile Object[] sprites;

    /** Whether the method is one of the overlay methods. */
    public boolean overlay() {
        return method == Method.OVERLAY
                || method == Method.OVERLAY_CTM
                || method == Method.OVERLAY_RANDOM
                || method == Method.OVERLAY_REPEAT
                || method == Method.OVERLAY_FIXED;
    }

    public boolean matchesBlock(BlockState st) {
        return matches(matchBlocks, st);
    }

    public static boolean matches(Map<Block, List<Map<Property<?>, Set<String>>>> matchBlocks, BlockState st) {
        // A null map matches nothing, so callers check for null before calling when absent means
        // "any".
        if (matchBlocks == null) return false;
        List<Map<Property<?>, Set<String>>> alts = matchBlocks.get(st.getBlock());
        if (alts == null) return false;
        // Alternatives are ORed; within one, every listed property must be present and its value
        // name listed.
        for (Map<Property<?>, Set<String>> alt : alts) {
            boolean ok = true;
            for (var e : alt.entrySet()) {
                if (!st.hasProperty(e.getKey())) { ok = false; break; }
                if (!e.getValue().contains(valueName(st, e.getKey()))) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String valueName(BlockState st, Property<?> p) {
        // Raw cast lets the value be named through its own property type.
        return ((Property) p).getName(st.getValue(p));
    }

    /**
     * Minimum tile count for the method; unsupported methods need Integer.MAX_VALUE, so no tile
     * list can satisfy them. Repeat needs width times height, e.g. 3x2 needs 6.
     */
    public int requiredTiles() {
        return switch (method) {
            case CTM, OVERLAY_CTM -> 47;
            case CTM_COMPACT -> 5;
            case HORIZONTAL, VERTICAL -> 4;
            case HORIZONTAL_VERTICAL, VERTICAL_HORIZONTAL -> 7;
            case TOP, RANDOM, FIXED, OVERLAY_RANDOM, OVERLAY_FIXED -> 1;
            case REPEAT, OVERLAY_REPEAT -> width * height;
            case OVERLAY -> 17;
            default -> Integer.MAX_VALUE;
        };
    }
}

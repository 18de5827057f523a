/*
 * Maps a vanilla model layer to an ordered list of candidate CEM names, and maps a CEM name to its
 * vanilla-part to CEM-element renames. jemNamesFor reads the layer's model path, its layer id and
 * a per-thread block entity name. It applies fixed cases for boats, chests, banners and tropical
 * fish, then the rename table, then fallback aliases, some of them gated by system properties read
 * once at class load. partMap parses a space-separated "part=element" spec that the static
 * initializer registers through def and series. If the exact name has no spec, it retries with a
 * trailing _left, _right or _large removed. CURRENT_BLOCK_ENTITY must be set on the rendering
 * thread before jemNamesFor runs, or the chest and book cases fall back to their generic names.
 */
package dev.galnefen.client.packs.cem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;

/**
 * Routes vanilla {@link ModelLayerLocation}s to the OptiFine CEM names a pack may
 * define, and supplies the vanilla-part to CEM-element mapping for the CEM families.
 */
public final class CemNames {
    /**
     * All members are static, so the class is never instantiated.
     */
    private CemNames() {}

    /** Name of the block entity currently being rendered; used for the chest and book lookups. */
    public static final ThreadLocal<String> CURRENT_BLOCK_ENTITY = new ThreadLocal<>();

    /** Ordered CEM names (most specific first) for a vanilla model layer. */
    public static List<String> jemNamesFor(ModelLayerLocation location) {
        // The path carries the model id, such as "boat/bamboo" or "chest". The layer id, such as
        // "main" or "flag", decides which suffix or variant is chosen below.
        String name = location.model().getPath();
        String layer = location.layer();
        List<String> out = new ArrayList<>(2);
        // Read once per call. It is null when no block entity name was set on this thread, and
        // then the chest cases use "chest" and no block-entity book name is added.
        String be = CURRENT_BLOCK_ENTITY.get();
        // Boat variants return a single name, ignoring the layer and skipping every later alias.
        // For example, "boat/bamboo" gives ["raft"] and "boat/oak" gives ["boat"].
        if (name.startsWith("boat/")) {
            out.add(name.endsWith("/bamboo") ? "raft" : "boat");
            return out;
        }
        // Only a path of exactly "boat" reaches this check, because paths with the "boat/" prefix
        // have already returned.
        if (BOAT_PATCH && "boat".equals(name) && "water_patch".equals(layer)) {
            // the boat's water patch layer gets its own CEM name
            out.add("boat_patch");
            return out;
        }
        // "chest_boat/" does not start with "boat/", so this is not shadowed by the first check.
        // "chest_boat/bamboo" gives ["chest_raft"].
        if (name.startsWith("chest_boat/")) {
            out.add(name.endsWith("/bamboo") ? "chest_raft" : "chest_boat");
            return out;
        }
        // The leaf is the last path segment. With no slash, lastIndexOf returns -1, so the leaf is
        // the whole path.
        String leaf = name.substring(name.lastIndexOf('/') + 1);
        switch (leaf) {
            case "chest":
                // The chest cases ignore the layer. With be = "ender_chest" the result is
                // ["ender_chest"]; with no block entity it is ["chest"].
                out.add(be != null ? be : "chest");
                return out;
            case "double_chest_left":
                // For example, be = "trapped_chest" gives ["trapped_chest_left"], a name that the
                // static initializer registers with the chest element map.
                out.add((be != null ? be : "chest") + "_left");
                return out;
            case "double_chest_right":
                out.add((be != null ? be : "chest") + "_right");
                return out;
            case "standing_banner":
            case "wall_banner":
                // the flag layer and the base layer get separate names, then the shared "banner" fallback
                out.add("flag".equals(layer) ? "banner_flag" : "banner_base");
                // All three banner names share one element spec in partMap, so the fallback
                // resolves the same parts.
                out.add("banner");
                return out;
            case "tropical_fish_small":
                // Only the "pattern" layer gets the pattern name; every other layer of the small
                // fish maps to "tropical_fish_a".
                out.add("pattern".equals(layer) ? "tropical_fish_pattern_a" : "tropical_fish_a");
                return out;
            case "tropical_fish_large":
                out.add("pattern".equals(layer) ? "tropical_fish_pattern_b" : "tropical_fish_b");
                return out;
            default:
                break;
        }
        // Explicit OptiFine CEM file names where they differ from the vanilla layer.
        String n = OPTIFINE_FILE.getOrDefault(leaf, leaf);
        // With extra names on, minecart variants keep their own name first and fall back to "minecart" below.
        if (EXTRA_NAMES && leaf.endsWith("_minecart")) {
            n = leaf;
        }
        // The "main" layer keeps the bare name, and any other layer is appended as a suffix. For
        // example, leaf "ender_dragon" with "main" gives "dragon", and leaf "sheep" with layer
        // "wool" gives "sheep_wool".
        if ("main".equals(layer)) {
            out.add(n);
        } else {
            out.add(n + "_" + layer);
        }
        // Per-family fallback aliases, only when extra names are enabled.
        if (EXTRA_NAMES) {
            // For "tnt_minecart" on "main", this yields ["tnt_minecart", "minecart"]. With extra
            // names off, the rename table alone yields ["minecart"].
            if (leaf.endsWith("_minecart")) {
                out.add("minecart");
            }
            // Inserted at index 0, so the block-entity-specific book name is tried before the
            // plain "book".
            if (leaf.equals("book") && be != null) {
                out.add(0, be + "_book");
            }
            // For a non-main conduit layer such as "cage", this gives ["conduit_cage", "conduit"].
            // The main layer already produced "conduit", so it is not added again.
            if (leaf.equals("conduit") && !"main".equals(layer)) {
                out.add("conduit");
            }
            // Every leaf with this prefix, including variants with extra suffixes, gets the
            // generic pot name as its last candidate.
            if (leaf.startsWith("decorated_pot")) {
                out.add("decorated_pot");
            }
        }
        // These aliases do not depend on EXTRA_NAMES. A creeper on layer "armor" gives
        // ["creeper_armor", "creeper_charge"], and a creeper on any other layer keeps only its own
        // name.
        switch (leaf) {
            case "creeper":
                if ("armor".equals(layer)) {
                    out.add("creeper_charge");
                }
                break;
            // "player_slim" on "main" gives ["player_slim", "player"], so a pack that defines only
            // the wide player model also covers the slim one.
            case "player_slim":
                out.add("player");
                break;
            case "villager_no_hat":
                out.add("villager");
                break;
            case "zombie_villager_no_hat":
                out.add("zombie_villager");
                break;
            default:
                break;
        }
        // The list is never empty, because every path through the method adds at least one name
        // before returning.
        return out;
    }

    /** Enables the fallback aliases; on unless the system property is set to "false". */
    private static final boolean EXTRA_NAMES = !"false".equals(System.getProperty("galnefen.cem.extraNames"));

    /** Enables the separate "boat_patch" name; on unless the system property is set to "false". */
    private static final boolean BOAT_PATCH = !"false".equals(System.getProperty("galnefen.cem.boatPatch"));

    /**
     * Keys are leaf names and values are CEM base names. Any layer suffix is appended after the
     * lookup, so "creeper_head" on "main" becomes "head_creeper". Leaves not listed keep their own
     * name.
     */
    private static final Map<String, String> OPTIFINE_FILE = Map.ofEntries(
            Map.entry("ender_dragon", "dragon"),
            Map.entry("pufferfish_big", "puffer_fish_big"),
            Map.entry("pufferfish_medium", "puffer_fish_medium"),
            Map.entry("pufferfish_small", "puffer_fish_small"),
            // block-entity heads: vanilla layer names -> CEM file names
            Map.entry("creeper_head", "head_creeper"),
            Map.entry("zombie_head", "head_zombie"),
            Map.entry("skeleton_skull", "head_skeleton"),
            Map.entry("wither_skeleton_skull", "head_wither_skeleton"),
            Map.entry("player_head", "head_player"),
            Map.entry("dragon_skull", "head_dragon"),
            Map.entry("piglin_head", "head_piglin"),
            Map.entry("leash_knot", "lead_knot"),
            // minecart entities all map to the one minecart model
            Map.entry("chest_minecart", "minecart"),
            Map.entry("furnace_minecart", "minecart"),
            Map.entry("hopper_minecart", "minecart"),
            Map.entry("tnt_minecart", "minecart"),
            Map.entry("spawner_minecart", "minecart"),
            Map.entry("command_block_minecart", "minecart")
    );

    // ---- vanilla part -> CEM element mapping ----

    private static final String QUAD = "leg1=right_hind_leg leg2=left_hind_leg leg3=right_front_leg leg4=left_front_leg";
    /**
     * Each spec is a space-separated list of "vanillaPart=cemElement" pairs. HORSE_SADDLE extends
     * HORSE by concatenation, so saddle models get both the body and the tack renames.
     */
    private static final String HORSE = "neck=head_parts mouth=upper_mouth back_left_leg=left_hind_leg back_right_leg=right_hind_leg front_left_leg=left_front_leg front_right_leg=right_front_leg";
    private static final String HORSE_SADDLE = HORSE + " headpiece=head_saddle noseband=mouth_saddle_wrap right_rein=right_saddle_line left_rein=left_saddle_line right_bit=right_saddle_mouth left_bit=left_saddle_mouth";
    private static final String BACKFRONT = "back_left_leg=left_hind_leg back_right_leg=right_hind_leg front_left_leg=left_front_leg front_right_leg=right_front_leg";
    private static final String HAT = "headwear=hat";
    private static final String CHEST = "base=bottom knob=lock";

    /**
     * Keyed by CEM name and filled only by the static initializer. Because it is a HashMap, a
     * later def for the same name replaces the earlier spec.
     */
    private static final Map<String, String> SPEC = new HashMap<>();

    /**
     * Each comma-separated name is trimmed and mapped to the same spec string, so one call covers
     * a whole family.
     */
    private static void def(String names, String spec) {
        for (String n : names.split(",")) {
            SPEC.put(n.trim(), spec);
        }
    }

    /**
     * Builds numbered pairs with an offset. For example, series("stick", 1, 3, "part", 0) gives
     * "stick1=part0 stick2=part1 stick3=part2". The trim drops the trailing space, and from > to
     * yields an empty string.
     */
    private static String series(String prefix, int from, int to, String element, int elementStart) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(prefix).append(i).append('=').append(element).append(elementStart + (i - from)).append(' ');
        }
        return sb.toString().trim();
    }

    static {
        def("spider,cave_spider", "neck=body0 body=body1 leg1=right_hind_leg leg2=left_hind_leg "
                + "leg3=right_middle_hind_leg leg4=left_middle_hind_leg leg5=right_middle_front_leg "
                + "leg6=left_middle_front_leg leg7=right_front_leg leg8=left_front_leg");
        // This yields twelve pairs, stick1=part0 through stick12=part11.
        def("blaze", series("stick", 1, 12, "part", 0));
        def("ghast,happy_ghast,happy_ghast_ropes,happy_ghast_baby,happy_ghast_baby_ropes",
                series("tentacle", 1, 9, "tentacle", 0));
        def("happy_ghast_harness,happy_ghast_baby_harness", "body=harness");
        def("squid,glow_squid,squid_baby,glow_squid_baby", series("tentacle", 1, 8, "tentacle", 0));
        def("endermite", series("body", 1, 4, "segment", 0));
        def("silverfish", series("body", 1, 7, "segment", 0) + " wing1=layer0 wing2=layer1 wing3=layer2");
        def("magma_cube", "core=inside_cube " + series("segment", 1, 8, "cube", 0));
        // Mixes fixed pairs with a generated series; the space before the series keeps the last
        // fixed pair separate from "spine1=spike0".
        def("guardian,elder_guardian", "body=head tail1=tail0 tail2=tail1 tail3=tail2 " + series("spine", 1, 12, "spike", 0));
        // Two series are joined with a space, giving neck1..neck5 to neck0..neck4 and
        // tail1..tail12 to tail0..tail11, followed by the fixed leg pairs.
        def("dragon", series("neck", 1, 5, "neck", 0) + " " + series("tail", 1, 12, "tail", 0)
                + " front_left_leg=left_front_leg front_left_shin=left_front_leg_tip front_left_foot=left_front_foot"
                + " back_left_leg=left_hind_leg back_left_shin=left_hind_leg_tip back_left_foot=left_hind_foot"
                + " front_right_leg=right_front_leg front_right_shin=right_front_leg_tip front_right_foot=right_front_foot"
                + " back_right_leg=right_hind_leg back_right_shin=right_hind_leg_tip back_right_foot=right_hind_foot");
        def("wither,wither_armor", "body1=shoulders body2=ribcage body3=tail head1=center_head head2=right_head head3=left_head");
        def("horse,horse_armor,skeleton_horse,skeleton_horse_armor,zombie_horse,zombie_horse_armor,donkey,mule", HORSE);
        def("horse_saddle,donkey_saddle,mule_saddle,skeleton_horse_saddle,zombie_horse_saddle", HORSE_SADDLE);
        def("horse_baby,skeleton_horse_baby,zombie_horse_baby,donkey_baby,mule_baby",
                "neck=head_parts back_left_leg=left_hind_leg back_right_leg=right_hind_leg front_left_leg=left_front_leg front_right_leg=right_front_leg");
        def("camel,camel_husk,camel_baby,camel_saddle,camel_husk_saddle", BACKFRONT);
        def("cat,cat_collar,ocelot,cat_baby,cat_baby_collar,ocelot_baby", "tail=tail1 " + BACKFRONT);
        def("wolf,wolf_collar,wolf_armor", "mane=upper_body " + QUAD);
        def("wolf_baby,wolf_baby_collar,wolf_baby_armor", QUAD);
        def("fox,fox_baby,goat,goat_baby,axolotl,axolotl_baby,turtle_baby", QUAD);
        def("ravager", "jaw=mouth " + QUAD);
        def("turtle", "body2=egg_belly " + QUAD);
        // "creeper_charge" is registered here so the alias added for the creeper "armor" layer
        // resolves the same quadruped legs.
        def("sheep,cow,warm_cow,cold_cow,mooshroom,panda,pig,cold_pig,warm_pig,pig_saddle,polar_bear,sheep_wool,sheep_wool_undercoat,sheep_baby,cow_baby,warm_cow_baby,cold_cow_baby,mooshroom_baby,panda_baby,pig_baby,polar_bear_baby,sheep_baby_wool,creeper,creeper_charge", QUAD);
        def("hoglin,zoglin,hoglin_baby,zoglin_baby,armadillo,armadillo_baby", "back_right_leg=right_hind_leg "
                + "back_left_leg=left_hind_leg front_right_leg=right_front_leg front_left_leg=left_front_leg");
        def("sniffer,sniffer_baby", "front_right_leg=right_front_leg middle_right_leg=right_mid_leg "
                + "back_right_leg=right_hind_leg front_left_leg=left_front_leg middle_left_leg=left_mid_leg back_left_leg=left_hind_leg");
        def("llama,llama_decor,trader_llama,trader_llama_decor,llama_baby,llama_baby_decor,trader_llama_baby",
                QUAD + " chest_left=left_chest chest_right=right_chest");
        def("chicken,warm_chicken,cold_chicken", "bill=beak chin=red_thing");
        def("rabbit", "left_foot=left_haunch right_foot=right_haunch left_thigh=left_hind_leg right_thigh=right_hind_leg left_arm=left_front_leg right_arm=right_front_leg");
        def("rabbit_baby", "left_foot=left_haunch right_foot=right_haunch left_thigh=left_hind_leg "
                + "right_thigh=right_hind_leg left_arm=left_front_leg right_arm=right_front_leg body=body_r1 tail=tail_r1");
        def("snow_golem", "body=upper_body body_bottom=lower_body left_hand=left_arm right_hand=right_arm");
        def("armor_stand,armor_stand_small", "headwear=hat right=right_body_stick left=left_body_stick waist=shoulder_stick base=base_plate");
        def("bee,bee_baby,warden", "body=bone torso=body");
        def("breeze,breeze_eyes,breeze_wind",
                "wind_middle=wind_mid");
        def("wind_charge,breeze_wind_charge", "charge=wind_charge");
        def("zombie,husk,drowned,drowned_outer,giant,skeleton,stray,stray_outer,wither_skeleton,"
                + "enderman,bogged,bogged_outer,zombie_villager,parched,parched_outer,player,player_slim,"
                + "piglin,piglin_brute,zombified_piglin,piglin_baby,zombified_piglin_baby,evoker,illusioner,pillager,vindicator,"
                + "zombie_baby,husk_baby,drowned_baby", HAT);
        def("villager,wandering_trader,witch", "headwear=hat headwear2=hat_rim bodywear=jacket");
        def("villager_baby", "headwear=hat headwear2=hat_rim bodywear=bb_main");
        def("phantom", "tail=tail_base tail2=tail_tip left_wing=left_wing_base right_wing=right_wing_base");
        def("bat", "outer_right_wing=right_wing_tip outer_left_wing=left_wing_tip");
        def("cod", "tail=tail_fin fin_right=right_fin fin_left=left_fin fin_back=top_fin");
        def("salmon,salmon_large,salmon_small",
                "fin_back_1=top_front_fin fin_back_2=top_back_fin tail=back_fin fin_right=right_fin fin_left=left_fin");
        // The tropical fish names here are the exact names jemNamesFor emits for the small and
        // large fish and their pattern layers.
        def("tropical_fish_a,tropical_fish_pattern_a", "fin_right=right_fin fin_left=left_fin fin_top=top_fin");
        def("tropical_fish_b,tropical_fish_pattern_b",
                "fin_right=right_fin fin_left=left_fin fin_top=top_fin fin_bottom=bottom_fin");
        def("puffer_fish_small", "fin_right=right_fin fin_left=left_fin "
                + "eye_right=right_eye eye_left=left_eye tail=back_fin");
        String puffer = "fin_right=right_blue_fin fin_left=left_blue_fin "
                + "spikes_front_top=top_front_fin spikes_back_top=top_back_fin "
                + "spikes_front_right=right_front_fin spikes_front_left=left_front_fin "
                + "spikes_front_bottom=bottom_front_fin spikes_back_bottom=bottom_back_fin "
                + "spikes_back_right=right_back_fin spikes_back_left=left_back_fin";
        def("puffer_fish_medium", puffer);
        def("puffer_fish_big", puffer + " spikes_middle_top=top_middle_fin spikes_middle_bottom=bottom_middle_fin");
        def("strider,strider_saddle,strider_baby", "hair_right_top=right_top_bristle hair_right_middle=right_middle_bristle "
                + "hair_right_bottom=right_bottom_bristle hair_left_top=left_top_bristle "
                + "hair_left_middle=left_middle_bristle hair_left_bottom=left_bottom_bristle");
        def("slime,slime_outer", "body=cube");
        def("boat,raft", "paddle_left=left_paddle paddle_right=right_paddle");
        def("chest_boat,chest_raft", "paddle_left=left_paddle paddle_right=right_paddle chest_base=chest_bottom chest_knob=chest_lock");
        // This covers every name the chest cases of jemNamesFor produce for these three block
        // entities, both single and double halves.
        def("chest,trapped_chest,ender_chest,chest_left,chest_right,trapped_chest_left,trapped_chest_right,ender_chest_left,ender_chest_right", CHEST);
        def("bed_head", "head=main leg1=left_leg leg2=right_leg");
        def("bed_foot", "foot=main leg3=left_leg leg4=right_leg");
        def("bell", "body=bell_body base=bell_base");
        def("book", "cover_left=right_lid cover_right=left_lid pages_left=right_pages pages_right=left_pages "
                + "flipping_page_right=flip_page1 flipping_page_left=flip_page2 book_spine=seam");
        // "banner_base" and "banner_flag" are listed explicitly. Otherwise the suffix fallback in
        // partMap would not find "banner", since it strips only _left, _right and _large.
        def("banner,banner_base,banner_flag", "slate=flag stand=pole top=bar");
        def("conduit_cage", "cage=shell");
        def("conduit_shell", "base=shell");
        def("sign,wall_sign", "board=root");
        def("hanging_sign", "chains=normalChains chain_left1=chainL1 chain_left2=chainL2 "
                + "chain_right1=chainR1 chain_right2=chainR2 chains_v=vChains");
        def("trident", "body=pole");
        def("spin_attack", "box1=box0 box2=box1");
        def("llama_spit", "body=main");
        def("shulker_bullet", "bullet=main");
        def("zombie_nautilus_coral", "coral=root");
    }

    /**
     * Returns a new mutable map on each call. An unknown name with no matching base name gives an
     * empty map.
     */
    public static Map<String, String> partMap(String jemName) {
        Map<String, String> out = new HashMap<>();
        String spec = SPEC.get(jemName);
        if (spec == null) {
            // names ending in _left/_right/_large fall back to the base name's element map
            String base = jemName.replaceFirst("_(left|right|large)$", "");
            spec = SPEC.get(base);
        }
        if (spec != null) {
            // Specs are split on runs of whitespace. If a part appears twice, its last pair wins.
            for (String pair : spec.split("\\s+")) {
                int eq = pair.indexOf('=');
                // Tokens with no '=' or with '=' first are skipped. A token ending in '=' maps its
                // part to an empty string.
                if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return out;
    }
}

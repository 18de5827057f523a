package dev.galnefen.client.packs.entity;

import dev.galnefen.client.packs.OptiProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Random entity textures - resolves texture paths to the variant OptiFine would
 * pick for a given entity. Variants and rule files are looked up under
 * optifine/random, optifine/mob and mcpatcher/mob; the rules come from OptiFine
 * {@code .properties} files: textures.N, weights, biomes, heights, health,
 * professions, moonPhase, dayTime, colors and the baby/name/weather rules.
 * Probabilistic choice is a stable hash of the spawn seed, so an entity keeps its
 * texture across reload; a resource reload calls invalidate().
 */
public final class RandomTextures {

    private static final Logger LOG = LoggerFactory.getLogger("GalneFen/RandomEntities");

    /** What the picker may know about one entity instance. */
    public static final class Facts {
        public long seed;
        public String biome;
        public int blockY;
        public String name;
        public boolean baby;
        public float health = -1, maxHealth = -1;
        public int moonPhase = -1;
        public int dayTime = -1;
        public String weather;
        public String profession;
        public int professionLevel = -1;
        public int size = -1;        // negative = unknown
        public String color;         // sheep wool / cat collar / wolf collar
        public BlockState below;     // the block under the entity (blocks=)
        public BlockState at;        // the block inside the feet
        public int nectar = -1;      // bee: negative = unknown, 0/1 = HasNectar
        public int pumpkin = -1;     // iron golem: 0/1 = Pumpkin helmet
        public int sleeping = -1;    // villager: 1 = asleep (sleeping_pos exists)
    }

    private static final class Rule {
        int index;
        int[] textures;
        int[] weights;
        List<String> biomes;
        int minY = Integer.MIN_VALUE, maxY = Integer.MAX_VALUE;
        Pattern name;
        Boolean baby;
        float minHealth = -1, maxHealth = -1;
        boolean healthPct;
        int[] moonPhases;
        int minTime = -1, maxTime = -1;
        List<String> weather;
        List<String> professions;
        // Strict only: heights/health/dayTime/sizes as interval lists.
        List<int[]> heights, healthIv, timeIv, sizes;
        // The name pattern is negated ("!").
        boolean nameNeg;
        // Strict parsing found the rule unsatisfiable (bad value, unknown key).
        boolean never;
        List<String> colors;
        // Parallel to professions: each profession's level intervals (null = any level).
        List<List<int[]>> profLevels;
        // blocks="block[:props=values] ...": under the feet, else at them.
        Map<Block, List<Map<String, Set<String>>>> blocks;
        // nbt.N.key=value (strict only): CustomName, HasNectar, Pumpkin,
        // sleeping_pos. '!' inverts each value.
        List<String[]> nbt;
    }

    private static final class Entry {
        final Identifier[] variants;   // [0] = base
        final List<Rule> rules;
        Entry(Identifier[] variants, List<Rule> rules) {
            this.variants = variants;
            this.rules = rules;
        }
    }

    private static final Map<Identifier, Optional<Entry>> CACHE = new ConcurrentHashMap<>();
    // The rule index that last matched each seed, 0 = none.
    private static final Map<Long, Integer> RULE_OF = new ConcurrentHashMap<>();

    /** The rules.N index that last picked for this entity's seed, 0 = none. */
    public static int ruleIndex(long seed) {
        Integer rule = RULE_OF.get(seed);
        return rule == null ? 0 : rule;
    }

    private RandomTextures() { }

    private static volatile ResourceManager manager;

    /** Pack swap: variants and rules were read from previous resources. */
    public static void invalidate(ResourceManager resources) {
        CACHE.clear();
        MODEL_RULES.clear();
        // Set after the caches are cleared, so lookups through the new manager repopulate them.
        manager = resources;
    }

    /**
     * A CEM model's rules, optifine/cem/name.properties: the rules.N index that
     * matches the entity, -1 when there are no rules, 0 when none matches.
     */
    private static final Map<String, List<Rule>> MODEL_RULES = new ConcurrentHashMap<>();

    public static int modelRule(String name, Facts f) {
        ResourceManager rm = manager;
        if (rm == null || name == null || name.isEmpty() || f == null) return -1;
        // An empty list is cached too, so a model without a properties file is not looked up again
        // until invalidate.
        List<Rule> rules = MODEL_RULES.computeIfAbsent(name, n -> {
            Identifier id = Identifier.tryBuild("minecraft", "optifine/cem/" + n + ".properties");
            return id == null ? List.of() : readRules(rm, id, "models");
        });
        if (rules.isEmpty()) return -1;
        // The first matching rule in index order wins; later rules are not consulted.
        for (Rule r : rules) if (matches(r, f)) return r.index;
        return 0;
    }

    // Entity Texture Features paints the same emissive and random entity textures:
    // when installed, the built-in features yield to it.
    private static final boolean ETF_LOADED = FabricLoader.getInstance().isModLoaded("entity_texture_features");

    private static boolean yields(String property, String feature) {
        String explicit = System.getProperty(property);
        // An explicit false disables the feature whether or not ETF is installed.
        if ("false".equals(explicit)) return true;       // already forced off
        if ("true".equals(explicit) || !ETF_LOADED) return false;  // forced on / free field
        LOG.info("{}: Entity Texture Features is installed; leaving them to it", feature);
        return true;
    }

    /** Random entity textures off (galnefen.randomEntities=false, or ETF installed). */
    static final boolean RANDOM_OFF = yields("galnefen.randomEntities", "Random entity textures");

    /** Emissive entity textures off (galnefen.emissiveEntities=false, or ETF installed). */
    public static final boolean EMISSIVE_OFF = yields("galnefen.emissiveEntities", "Emissive entity textures");

    /** The variant an entity resolves to; the base when nothing applies. */
    public static Identifier pick(Identifier base, Facts f) {
        if (RANDOM_OFF) return base;
        ResourceManager rm = manager;
        if (rm == null || base == null || f == null) return base;
        // A cached Optional.empty marks a texture with no variants or rules, so the resource scan
        // runs once per texture per reload.
        Optional<Entry> hit = CACHE.computeIfAbsent(base, b -> Optional.ofNullable(load(rm, b)));
        if (hit.isEmpty()) return base;
        Entry e = hit.get();
        // Rule-less dependent textures (_eyes, _angry...) follow the parent's pick.
        if (e.rules.isEmpty() && DEPENDENT) {
            int p = parentChoice(rm, base, f);
            if (p >= 1 && p <= e.variants.length) return e.variants[p - 1];
        }
        // Rule-less variants: the seeded pick over the variant set.
        if (e.rules.isEmpty()) {
            // floorMod keeps the index in 0..length-1 even when mix returns a negative value.
            // Index 0 is the base itself.
            return e.variants[(int) Math.floorMod(mix(f.seed), (long) e.variants.length)];
        }
        // Bounds the seed map. After a clear, ruleIndex returns 0 for a seed until that entity is
        // picked again.
        if (RULE_OF.size() > 8192) RULE_OF.clear();
        for (Rule r : e.rules) {
            if (!matches(r, f)) continue;
            // Recorded before the range check, so ruleIndex reports the matching rule even when
            // its texture falls back to the base.
            RULE_OF.put(f.seed, r.index);
            int choice = choose(r, f.seed);
            // Out of range: keep the base.
            if (choice >= 1 && choice <= e.variants.length) return e.variants[choice - 1];
            return base;
        }
        RULE_OF.put(f.seed, 0);
        return base;
    }

    // Rule-less dependent textures (_eyes, _tame, ...) follow the pick of the
    // same entity's parent skin. galnefen.randomDependents=false opts out.
    private static final boolean DEPENDENT = !"false".equals(System.getProperty("galnefen.randomDependents"));
    private static final String[] DEPENDENT_SUFFIXES = {"_baby", "_tame", "_angry", "_nectar", "_eyes", "_overlay"};

    /** The parent skin's pick for a rule-less variant; 0 = not a dependent. */
    private static int parentChoice(ResourceManager rm, Identifier base, Facts f) {
        String path = base.getPath();
        if (!path.endsWith(".png")) return 0;
        // The parent is the remainder once known suffixes are peeled off, up to
        // four times, stopping at the first one with variants.
        String p = path.substring(0, path.length() - 4);
        // Peels one suffix per round. For example, cow_baby_eyes.png tries cow_baby.png, and if
        // that has no variants, then cow.png.
        for (int i = 0; i < 4; i++) {
            String cut = null;
            for (String suf : DEPENDENT_SUFFIXES)
                if (p.endsWith(suf)) { cut = p.substring(0, p.length() - suf.length()); break; }
            if (cut == null) return 0;
            p = cut;
            Identifier base2 = Identifier.tryBuild(base.getNamespace(), p + ".png");
            if (base2 == null) return 0;
            Optional<Entry> hit = CACHE.computeIfAbsent(base2, b -> Optional.ofNullable(load(rm, b)));
            // The parent has no variants, so the next suffix is peeled off.
            if (hit.isEmpty()) continue;
            Entry e = hit.get();
            // Returns a 1-based choice to match choose(); the caller subtracts 1 to index
            // variants.
            if (e.rules.isEmpty()) return 1 + (int) Math.floorMod(mix(f.seed), (long) e.variants.length);
            for (Rule r : e.rules) {
                if (!matches(r, f)) continue;
                return choose(r, f.seed);
            }
            // The parent has rules but none matched, so it shows its base; 1 is the base.
            return 1;
        }
        return 0;
    }

    /** A rule's pick: rotations via the per-rule salted seed, weights when given. */
    private static int choose(Rule r, long seed) {
        if (r.textures.length == 0) return 1;   // no textures: variant 1
        // Each rule is salted by its index so that two rules see unrelated hashes for the same
        // seed; the seed alone keeps the pick stable across reloads.
        long h = mix(seed + r.index * 0x9E3779B97F4A7C15L);
        // floorMod keeps h non-negative, so the % below always yields a valid index and never a
        // negative one.
        h = Math.floorMod(h, Long.MAX_VALUE);
        // Weights apply only when their count equals the texture count; otherwise the pick is
        // uniform.
        if (r.weights != null && r.weights.length == r.textures.length) {
            long total = 0;
            for (int w : r.weights) total += Math.max(0, w);
            // When every weight is zero or negative there is no distribution, so the first listed
            // texture is used.
            if (total <= 0) return r.textures[0];
            // Walks cumulative weights. With weights 3,1 the total is 4: h%4 of 0..2 picks the
            // first texture and 3 picks the second. Negative weights count as zero.
            long pick = h % total;
            for (int i = 0; i < r.textures.length; i++) {
                pick -= Math.max(0, r.weights[i]);
                if (pick < 0) return r.textures[i];
            }
            return r.textures[r.textures.length - 1];
        }
        return r.textures[(int) (h % r.textures.length)];
    }

    private static boolean matches(Rule r, Facts f) {
        // Strict parsing marked the rule unsatisfiable.
        if (r.never) return false;
        // Strict interval lists: an entity without the needed value fails the
        // rule and falls to the next one.
        if (r.heights != null && !OptiProperties.inIntervals(r.heights, f.blockY)) return false;
        if (r.healthIv != null) {
            // In strict mode an unknown health fails the rule, unlike the loose check below, which
            // skips it.
            if (f.health < 0) return false;
            // The cast truncates, so 49.9% is tested as 49.
            float hp = r.healthPct && f.maxHealth > 0 ? 100f * f.health / f.maxHealth : f.health;
            if (!OptiProperties.inIntervals(r.healthIv, (int) hp)) return false;
        }
        if (r.timeIv != null && (f.dayTime < 0 || !OptiProperties.inIntervals(r.timeIv, f.dayTime))) return false;
        if (r.sizes != null && (f.size < 0 || !OptiProperties.inIntervals(r.sizes, f.size))) return false;
        if (r.colors != null && (f.color == null || !r.colors.contains(f.color))) return false;
        // Either the block under the feet or the block at them can satisfy blocks=.
        if (r.blocks != null && !blockMatches(r.blocks, f.below) && !blockMatches(r.blocks, f.at)) return false;
        // nbt rules: every key must match its value (CustomName pattern, flags).
        if (r.nbt != null) {
            for (String[] n : r.nbt)
                if (!nbtMatches(n[0], n[1], f)) return false;
        }
        // A strict profession with a level interval must match the villager's level too.
        if (r.profLevels != null) {
            boolean hit = false;
            for (int i = 0; i < r.professions.size() && !hit; i++)
                hit = r.professions.get(i).equals(f.profession)
                        && (r.profLevels.get(i) == null
                            || OptiProperties.inIntervals(r.profLevels.get(i), f.professionLevel));
            if (!hit) return false;
        }
        // A negated name also matches entities that have no name at all.
        if (r.name != null && r.nameNeg) {
            if (f.name != null && r.name.matcher(f.name).matches()) return false;
        } else {
            if (r.name != null && (f.name == null || !r.name.matcher(f.name).matches())) return false;
        }
        if (r.biomes != null && (f.biome == null || !r.biomes.contains(f.biome))) return false;
        if (f.blockY < r.minY || f.blockY > r.maxY) return false;
        if (r.baby != null && r.baby != f.baby) return false;
        // The loose checks skip a constraint when the entity's value is unknown (negative).
        if (r.minHealth >= 0 && f.health >= 0) {
            float hp = r.healthPct && f.maxHealth > 0 ? 100f * f.health / f.maxHealth : f.health;
            if (hp < r.minHealth || hp > r.maxHealth) return false;
        }
        if (r.moonPhases != null && f.moonPhase >= 0) {
            boolean ok = false;
            for (int p : r.moonPhases) if (p == f.moonPhase) { ok = true; break; }
            if (!ok) return false;
        }
        if (r.minTime >= 0 && f.dayTime >= 0) {
            // A start past the end wraps midnight. For example, 18000-6000 matches 20000 and 3000
            // but not 12000.
            boolean inside = r.minTime <= r.maxTime
                    ? f.dayTime >= r.minTime && f.dayTime <= r.maxTime
                    : f.dayTime >= r.minTime || f.dayTime <= r.maxTime;
            if (!inside) return false;
        }
        if (r.weather != null && (f.weather == null || !r.weather.contains(f.weather))) return false;
        // When a profession rule carries level intervals it is already checked above.
        if (r.professions != null && r.profLevels == null
                && (f.profession == null || !r.professions.contains(f.profession))) return false;
        return true;
    }

    public static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private static Entry load(ResourceManager rm, Identifier base) {
        String path = base.getPath();
        if (!path.startsWith("textures/") || !path.endsWith(".png")) return null;
        // For example, textures/entity/cow/cow.png becomes entity/cow/cow.
        String rel = path.substring("textures/".length(), path.length() - 4); // entity/cow/cow_var
        String ns = base.getNamespace();
        // Variants and properties live under optifine/random, or under
        // optifine/mob and mcpatcher/mob with the entity/ prefix dropped.
        String[] prefixes = {"optifine/random/" + rel,
                "optifine/mob/" + rel.replaceFirst("^entity/", ""),
                "mcpatcher/mob/" + rel.replaceFirst("^entity/", "")};
        for (String rp : prefixes) {
            List<Identifier> variants = new ArrayList<>();
            variants.add(base);
            // Numbered variants start at 2 because the base is variant 1; the first missing number
            // ends the contiguous scan.
            for (int i = 2; i < 1000; i++) {
                Identifier v = Identifier.tryBuild(ns, rp + i + ".png");
                if (v == null || rm.getResource(v).isEmpty()) break;
                variants.add(v);
            }
            Identifier props = Identifier.fromNamespaceAndPath(ns, rp + ".properties");
            List<Rule> rules = readRules(rm, props, "textures");
            // The first prefix that yields variants or rules is used; later prefixes are never
            // read.
            if (variants.size() > 1 || !rules.isEmpty()) {
                // The variant set spans to the highest index in the rules
                // (capped at 1024), with the base filling every gap.
                int maxIndex = 1;
                for (Rule r : rules)
                    for (int t : r.textures) maxIndex = Math.max(maxIndex, t);
                maxIndex = Math.min(maxIndex, 1024);
                // Fills gaps up to the highest index the rules name. For example, if files 1..3
                // exist and a rule names 5, indices 4 and 5 take their file when present and the
                // base otherwise. This guarantees that every listed texture index resolves.
                for (int i = variants.size() + 1; i <= maxIndex; i++) {
                    Identifier v = Identifier.tryBuild(ns, rp + i + ".png");
                    variants.add(v != null && rm.getResource(v).isPresent() ? v : base);
                }
                LOG.info("Random entities: {} -> {} variant(s), {} rule(s)",
                        base, variants.size(), rules.size());
                return new Entry(variants.toArray(new Identifier[0]), rules);
            }
        }
        return null;
    }

    private static List<Rule> readRules(ResourceManager rm, Identifier props, String keyPrefix) {
        List<Rule> rules = new ArrayList<>();
        Optional<Resource> res = rm.getResource(props);
        if (res.isEmpty()) return rules;
        OptiProperties p;
        try (InputStream in = res.get().open()) {
            p = OptiProperties.read(in);
        } catch (Exception e) {
            LOG.warn("Random entities: could not read {}: {}", props, e.toString());
            return rules;
        }
        // Texture rules are textures.N (or skins.N); model rules are models.N.
        for (int i = 1; i < 1000; i++) {
            String altKey = "textures".equals(keyPrefix) ? "skins" : keyPrefix;
            String val = p.get(keyPrefix + "." + i, p.get(altKey + "." + i));
            if (val == null) {
                // Two missing indices in a row end the rules; a single gap is skipped.
                if (i > 1 && !p.has(keyPrefix + "." + (i + 1)) && !p.has(altKey + "." + (i + 1))) break;
                continue;
            }
            try {
                Rule r = new Rule();
                r.index = i;
                r.textures = OptiProperties.ranges(split(val)).stream().mapToInt(Integer::intValue).toArray();
                String w = p.get("weights." + i);
                if (w != null) r.weights = OptiProperties.ranges(split(w)).stream().mapToInt(Integer::intValue).toArray();
                String bio = p.get("biomes." + i);
                if (bio != null) {
                    r.biomes = new ArrayList<>();
                    for (String b : split(bio)) r.biomes.add(stripNs(b));
                }
                String heights = p.get("heights." + i);
                if (heights != null) {
                    // One interval: the lowest start to the highest end.
                    int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                    for (String iv : split(heights)) {
                        int[] b = range(iv);
                        lo = Math.min(lo, b[0]);
                        hi = Math.max(hi, b[1]);
                    }
                    r.minY = lo;
                    r.maxY = hi;
                } else {
                    // The min/max keys are consulted only when no heights key is given.
                    if (p.has("minHeight." + i)) r.minY = p.getInt("minHeight." + i, r.minY);
                    if (p.has("maxHeight." + i)) r.maxY = p.getInt("maxHeight." + i, r.maxY);
                }
                String name = p.get("name." + i);
                if (name != null) r.name = namePattern(name);
                String baby = p.get("baby." + i);
                if (baby != null) r.baby = Boolean.parseBoolean(baby.strip());
                String health = p.get("health." + i);
                if (health != null) {
                    r.healthPct = health.contains("%");
                    // A '%' makes the bounds a percentage of max health. For example, 10 of 20
                    // health counts as 50.
                    int[] hr = range(health.replace("%", ""));
                    r.minHealth = hr[0];
                    r.maxHealth = hr[1];
                }
                String moon = p.get("moonPhase." + i);
                if (moon != null) r.moonPhases = OptiProperties.ranges(split(moon)).stream().mapToInt(Integer::intValue).toArray();
                // A dayTime range with the start past the end wraps midnight.
                String time = p.get("dayTime." + i);
                if (time != null) {
                    int[] tr = range(time);
                    r.minTime = tr[0];
                    r.maxTime = tr[1];
                }
                String wth = p.get("weather." + i);
                if (wth != null) r.weather = split(wth.toLowerCase(Locale.ROOT));
                String prof = p.get("professions." + i);
                if (prof != null) {
                    r.professions = new ArrayList<>();
                    for (String s : split(prof)) r.professions.add(
                            stripNs(s.split(":")[0].contains(".") ? s : s) .replaceAll(":\\d.*$", ""));
                }
                // Strict sub-grammars mark the rule never when unsatisfiable.
                if (STRICT) strict(p, i, r, props);
                rules.add(r);
            } catch (RuntimeException e) {
                LOG.warn("Random entities: rule {} in {} skipped: {}", i, props, e.toString());
            }
        }
        return rules;
    }

    // galnefen.randomRulesStrict=false skips the strict sub-grammars.
    static final boolean STRICT = !"false".equals(System.getProperty("galnefen.randomRulesStrict"));
    private static final Set<String> KNOWN = Set.of(
            "textures", "skins", "models", "weights", "biomes", "heights", "minHeight", "maxHeight", "name",
            "baby", "health", "moonPhase", "dayTime", "weather", "professions", "sizes", "colors",
            "collarColors", "blocks", "nbt");
    private static final Set<String> NBT_KNOWN = Set.of(
            "CustomName", "HasNectar", "Pumpkin", "sleeping_pos");

    /** Strict grammars for the rule's keys: an unreadable value or an unknown
     *  key flips the rule to never matching, with a log line. */
    private static void strict(OptiProperties p, int i, Rule r, Identifier props) {
        String bad = null;
        for (String key : p.all().keySet()) {
            int dot = key.indexOf('.');
            // Keys with no dot, or with a dot first, belong to no rule.
            if (dot <= 0) continue;
            String prefix = key.substring(0, dot);
            String tail = key.substring(dot + 1);
            int sub = tail.indexOf('.');
            // nbt keys have three parts, nbt.N.Key, so their rule index is the middle part; every
            // other key has the form prefix.N.
            String rule = "nbt".equals(prefix) && sub > 0 ? tail.substring(0, sub) : tail;
            if (!rule.equals(Integer.toString(i))) continue;
            if (!KNOWN.contains(prefix)) { bad = "unknown key " + key; continue; }
            if ("nbt".equals(prefix) && (sub < 0 || !NBT_KNOWN.contains(tail.substring(sub + 1)))) {
                bad = "unknown key " + key;
                continue;
            }
            if ("nbt".equals(prefix)) {
                if (r.nbt == null) r.nbt = new ArrayList<>();
                r.nbt.add(new String[]{tail.substring(sub + 1), p.get(key).strip()});
            }
        }
        String heights = p.get("heights." + i);
        if (heights != null) {
            // The interval list replaces the lo..hi hull.
            r.minY = Integer.MIN_VALUE;
            r.maxY = Integer.MAX_VALUE;
            r.heights = OptiProperties.intervals(heights);
            if (r.heights == null || r.heights.isEmpty()) bad = "heights '" + heights + "'";
        }
        String health = p.get("health." + i);
        if (health != null) {
            // Disables the loose min/max health check in favour of the intervals.
            r.minHealth = -1;
            r.healthIv = OptiProperties.intervals(health.replace("%", ""));
            if (r.healthIv == null || r.healthIv.isEmpty()) bad = "health '" + health + "'";
        }
        String time = p.get("dayTime." + i);
        if (time != null) {
            // A start past the end wraps midnight: split into two open intervals.
            r.minTime = -1;
            r.timeIv = new ArrayList<>();
            for (String t : split(time)) {
                // The search starts at 1 so a leading '-' is read as a sign, not as a separator.
                int dash = t.indexOf('-', 1);
                try {
                    // Tokens with '(' skip the wrap split and go straight to the interval parser.
                    if (dash > 0 && t.indexOf('(') < 0
                            && Integer.parseInt(t.substring(0, dash)) > Integer.parseInt(t.substring(dash + 1))) {
                        r.timeIv.add(new int[]{Integer.parseInt(t.substring(0, dash)), Integer.MAX_VALUE});
                        r.timeIv.add(new int[]{Integer.MIN_VALUE, Integer.parseInt(t.substring(dash + 1))});
                        continue;
                    }
                } catch (NumberFormatException ignored) { }
                List<int[]> iv = OptiProperties.intervals(t);
                if (iv != null) r.timeIv.addAll(iv);
            }
            if (r.timeIv.isEmpty()) bad = "dayTime '" + time + "'";
        }
        String sizes = p.get("sizes." + i);
        if (sizes != null) {
            r.sizes = OptiProperties.intervals(sizes);
            if (r.sizes == null || r.sizes.isEmpty()) bad = "sizes '" + sizes + "'";
        }
        String colors = p.get("colors." + i, p.get("collarColors." + i));
        if (colors != null) {
            r.colors = new ArrayList<>();
            for (String c : split(colors)) r.colors.add(stripNs(c));
        }
        String blocks = p.get("blocks." + i);
        if (blocks != null) {
            r.blocks = parseBlocks(blocks);
            if (r.blocks.isEmpty()) bad = "blocks '" + blocks + "'";
        }
        // A leading '!' negates the name pattern.
        String name = p.get("name." + i);
        if (name != null && name.strip().startsWith("!")) {
            r.nameNeg = true;
            r.name = namePattern(name.strip().substring(1));
        }
        // A profession may carry a level interval ("armorer:2").
        String prof = p.get("professions." + i);
        if (prof != null) {
            r.professions = new ArrayList<>();
            r.profLevels = new ArrayList<>();
            for (String tok : prof.strip().split("\\s+")) {
                if (tok.isEmpty()) continue;
                // 10 is the length of "minecraft:".
                String s = tok.startsWith("minecraft:") ? tok.substring(10) : tok;
                int c2 = s.indexOf(':');
                r.professions.add(stripNs(c2 < 0 ? s : s.substring(0, c2)));
                List<int[]> lv = c2 < 0 ? null : OptiProperties.intervals(s.substring(c2 + 1));
                // A null level list means any level; an empty one means the level text could not
                // be read.
                if (lv != null && lv.isEmpty()) bad = "professions '" + prof + "'";
                r.profLevels.add(lv);
            }
        }
        // print: and range: nbt values are not evaluated.
        if (r.nbt != null)
            for (String[] n : r.nbt) {
                if (!nbtReadable(n[1]))
                    bad = "nbt." + i + "." + n[0] + " '" + n[1] + "'";
                // A CustomName pattern that does not compile throws here, so readRules skips the rule.
                String v = n[1].startsWith("!") ? n[1].substring(1) : n[1];
                if ("CustomName".equals(n[0]) && !v.startsWith("exists:"))
                    namePattern(v.startsWith("raw:") ? v.substring(4) : v);
            }
        if (bad != null) {
            r.never = true;
            LOG.info("Random entities: rule {} in {} never matches: {}", i, props, bad);
        }
    }

    private static Map<Block, List<Map<String, Set<String>>>> parseBlocks(String raw) {
        Map<Block, List<Map<String, Set<String>>>> out = new HashMap<>();
        for (String tok : raw.strip().split("\\s+")) {
            if (tok.isEmpty()) continue;
            String[] parts = tok.split(":");
            int start = 1;
            String ns = "minecraft", name;
            // A second part without '=' is a block name, so "oak_log:axis=y" takes the minecraft
            // namespace while "mod:block:axis=y" takes mod.
            if (parts.length >= 2 && !parts[1].contains("=")) {
                ns = parts[0];
                name = parts[1];
                start = 2;
            } else {
                name = parts[0];
            }
            Identifier id = Identifier.tryBuild(ns, name);
            if (id == null) continue;
            Optional<Block> blk = BuiltInRegistries.BLOCK.getOptional(id);
            if (blk.isEmpty()) continue;
            Map<String, Set<String>> props = new HashMap<>();
            for (int k = start; k < parts.length; k++) {
                int eq = parts[k].indexOf('=');
                if (eq > 0)
                    props.put(parts[k].substring(0, eq),
                            new HashSet<>(List.of(parts[k].substring(eq + 1).split(","))));
            }
            out.computeIfAbsent(blk.get(), b -> new ArrayList<>()).add(props);
        }
        return out;
    }

    private static boolean blockMatches(Map<Block, List<Map<String, Set<String>>>> blocks, BlockState bs) {
        if (bs == null) return false;
        List<Map<String, Set<String>>> alts = blocks.get(bs.getBlock());
        if (alts == null) return false;
        for (Map<String, Set<String>> props : alts) {
            boolean ok = true;
            for (Map.Entry<String, Set<String>> pe : props.entrySet()) {
                var prop = bs.getBlock().getStateDefinition().getProperty(pe.getKey());
                // Alternatives are ORed and properties within one are ANDed; a property the block
                // lacks fails that alternative.
                if (prop == null || !pe.getValue().contains(propName(bs, prop))) { ok = false; break; }
            }
            if (ok) return true;
        }
        return false;
    }

    private static <T extends Comparable<T>> String propName(BlockState bs, Property<T> prop) {
        return prop.getName(bs.getValue(prop));
    }

    /** False for print: and range: values (after an optional '!'), which are
     *  not evaluated. */
    private static boolean nbtReadable(String v) {
        String w = v.startsWith("!") ? v.substring(1) : v;
        return !w.startsWith("print:") && !w.startsWith("range:");
    }

    private static boolean nbtMatches(String key, String raw, Facts f) {
        boolean neg = raw.startsWith("!");
        String v = neg ? raw.substring(1) : raw;
        boolean pos;
        if ("CustomName".equals(key)) {
            if (v.startsWith("exists:")) pos = (f.name != null) == Boolean.parseBoolean(v.substring(7));
            else pos = f.name != null && namePattern(v.startsWith("raw:") ? v.substring(4) : v)
                    .matcher(f.name).matches();
        } else {
            int val = switch (key) {
                case "HasNectar" -> f.nectar;
                case "Pumpkin" -> f.pumpkin;
                default -> f.sleeping;
            };
            // sleeping_pos exists only when the flag is 1; the other keys exist whenever their
            // value is known.
            if (v.startsWith("exists:")) pos = ("sleeping_pos".equals(key) ? val == 1 : val >= 0)
                    == Boolean.parseBoolean(v.substring(7).strip());
            else {
                // An unknown value, or a sleeping_pos value compare, never
                // matches, not even negated.
                if (val < 0 || "sleeping_pos".equals(key)) return false;
                String w = v.startsWith("raw:") ? v.substring(4) : v;
                w = w.strip().toLowerCase(Locale.ROOT);
                // Drops the NBT byte suffix, so "1b" compares as 1.
                if (w.endsWith("b")) w = w.substring(0, w.length() - 1);
                if ("true".equals(w)) w = "1";
                else if ("false".equals(w)) w = "0";
                pos = w.equals(Integer.toString(val));
            }
        }
        // A leading '!' inverts the result of the test.
        return pos != neg;
    }

    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.strip().split("[\\s,]+")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    private static String stripNs(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        int i = l.indexOf(':');
        // Only the minecraft namespace is removed; other namespaces stay, lowercased.
        return i >= 0 && l.startsWith("minecraft:") ? l.substring(i + 1) : l;
    }

    /** "start-end" or single/negative value to {start, end}; a leading '-' is a
     *  sign, not a separator. */
    private static int[] range(String text) {
        String t = text.strip();
        // For example, "-64-0" gives {-64, 0} and "-5" gives {-5, -5}.
        int dash = t.indexOf('-', 1);
        try {
            if (dash > 0) return new int[]{Integer.parseInt(t.substring(0, dash).strip()),
                    Integer.parseInt(t.substring(dash + 1).strip())};
            int v = Integer.parseInt(t);
            return new int[]{v, v};
        } catch (NumberFormatException e) {
            // Text that cannot be parsed leaves the range unconstrained rather than failing the
            // rule.
            return new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE};   // unparsed: no constraint
        }
    }

    /** OptiFine name rules: "regex:" a regex, "iregex:" a case-insensitive one,
     *  "pattern:"/"ipattern:" a '*'-and-'?' glob, anything else equality. */
    private static Pattern namePattern(String raw) {
        String v = raw.strip();
        if (v.startsWith("regex:")) return Pattern.compile(v.substring(6));
        if (v.startsWith("iregex:")) return Pattern.compile(v.substring(7), Pattern.CASE_INSENSITIVE);
        boolean glob = v.startsWith("pattern:") || v.startsWith("ipattern:");
        boolean ci = v.startsWith("ipattern:");
        // Without a prefix the name must match exactly; quoting disables regex metacharacters.
        if (!glob) return Pattern.compile(Pattern.quote(v));
        String body = v.substring(v.indexOf(':') + 1);
        StringBuilder re = new StringBuilder();
        for (char c : body.toCharArray()) {
            // Each literal character is quoted on its own, so only '*' and '?' act as wildcards.
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return ci ? Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE) : Pattern.compile(re.toString());
    }
}

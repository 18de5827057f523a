/*
 * Builds, once when the class loads, the ordered list of rows the Settings menu shows, and answers
 * lookups over it: all rows, the rows of one category, or the row bound to a key. Three system
 * properties, read before the list is filled, change what it holds: one swaps a label, one drops
 * the resource-pack feature rows, and one adds Chromatic aberration to the Quality presets.
 * profile turns a Quality rung into a key-to-value map for the costliest settings, including a
 * ripple-window key that has no row. Its top rungs fall back to SettingsAccess.defaultOfKey for
 * the same keys the Low rung sets.
 */
package dev.galnefen.client.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list the Settings menu draws its rows from; the menu lays the rows out
 * by {@link Setting.Category}.
 */
public final class GalneFenSettings {
    /**
     * The class has only static members, and the private constructor stops anyone from making an
     * instance.
     */
    private GalneFenSettings() {}

    /**
     * The static block below fills this once, in add order. Java runs static initializers top to
     * bottom, so this list and the three property flags must stay above the block; moved below it,
     * they would still be null or false when the block reads them. in and byKey scan in add order,
     * so add order is display order within a category.
     */
    private static final List<Setting> LIST = new ArrayList<>();

    /** Whether rows use vanilla-style names. Off unless the system property
     *  is set to true. */
    private static final boolean VANILLA_NAMES =
            Boolean.getBoolean("galnefen.settings.vanillaNames");

    /** Whether the resource-pack feature rows are listed. On unless the
     *  system property is set to false. */
    private static final boolean PACK_ROWS =
            !"false".equals(System.getProperty("galnefen.packFeatureRows"));

    /** Labels of the Quality preset rungs; the last one is Custom. */
    public static final String[] QUALITY_LABELS = {"Low", "Medium", "High", "Ultra", "Custom"};

    /** Key of the ripple window, which the rungs set although it is not in
     *  LIST, so never a row. */
    public static final String RIPPLE_N = "galnefen.ripple.n";

    /** Whether the rungs also set Chromatic aberration. Off unless the system
     *  property is set to true. */
    private static final boolean LADDER_CA =
        Boolean.getBoolean("galnefen.settings.ladderCa");

    static {
        // General
        LIST.add(Setting.toggle("enabled", Setting.Category.GENERAL, Setting.Scope.FLAG,
                "Rockstar Shaders", "The whole pack. Off renders vanilla; on next frame.", true));
        // Default 3.0 picks the fourth label, Ultra. The values 0 to 4 match the positions in
        // QUALITY_LABELS, so a stored value cast to int is a rung number for profile. Both 3
        // (Ultra) and 4 (Custom) land in profile's default branch.
        LIST.add(Setting.choice("quality", Setting.Category.GENERAL, Setting.Scope.FLAG,
                "Quality",
                "A preset over the settings that cost the most: render scale, horizon distance, the ripple window, the water detail and the screen-space steps. Ultra is the shipped look; each step down is cheaper. Moving any of those settings by hand shows Custom. The ripple window applies at the next launch.",
                3.0f, QUALITY_LABELS, new float[] {0, 1, 2, 3, 4}));
        // The 4x start and the 1.7x to 20x scroll range appear only in the description text; no
        // number in this row sets them.
        LIST.add(Setting.toggle("zoomEnabled", Setting.Category.GENERAL, Setting.Scope.FLAG, "Zoom key",
                "Hold the zoom key (C unless rebound, Controls > Miscellaneous) to zoom in 4x, eased, with the mouse slowed to match. Scroll while holding it for 1.7x to 20x; each new zoom starts at 4x.", true));

        // Distance: the horizon beyond the vanilla view.
        LIST.add(Setting.toggle("extendedDistance", Setting.Category.DISTANCE, Setting.Scope.FLAG,
                "Extended horizon", "Draws the world far beyond the vanilla view as coloured terrain: "
                + "every chunk you have seen stays on the horizon, and in singleplayer the saved world is "
                + "read from disk out to the distance below.", true));
        // The values are chunk counts: 64 chunks times 16 blocks gives the 1,024 blocks the text
        // quotes. The Quality rungs write 32 at Low and 48 at Medium and High, and both are listed
        // values.
        LIST.add(Setting.choice("extendedDistanceChunks", Setting.Category.DISTANCE, Setting.Scope.FLAG,
                "Horizon distance", "How far the horizon reaches, in chunks. 64 chunks is 1,024 blocks.",
                64.0f, new String[] {"32", "48", "64", "96", "128"},
                new float[] {32.0f, 48.0f, 64.0f, 96.0f, 128.0f}));
        // 0.0 stands for the Off label. Low, Medium and High write 16, 32 and 48, each one of the
        // listed values, so a preset never writes a value this choice lacks.
        LIST.add(Setting.choice("extendedGenerateChunks", Setting.Category.DISTANCE, Setting.Scope.FLAG,
                "Generate horizon", "Generates missing terrain around you in the background and "
                + "SAVES it into this world (about 24 KB a chunk), up to this many chunks out, four at "
                + "a time, only while you stand still and the world near you has loaded. Off keeps the "
                + "far field to what exists.",
                64.0f, new String[] {"Off", "16", "32", "48", "64"},
                new float[] {0.0f, 16.0f, 32.0f, 48.0f, 64.0f}));

        // Menu
        LIST.add(new Setting("settingsOpacity", Setting.Category.MENU, Setting.Kind.SLIDER, Setting.Scope.FLAG,
                "Menu opacity", "How solid these menus stay while See-through is on. Lower shows more of "
                + "the world and makes the labels harder to read.", 60.0f, 15.0f, 100.0f, 5.0f, null, null));

        // Sky
        LIST.add(Setting.toggle("squareSun", Setting.Category.SKY, Setting.Scope.TUNE,
                "Square sun", "Minecraft's own sun sprite, square. Off draws a round disc instead.", true));
        // The text calls 0.15 vanilla's size and 0.30 twice as wide, so the value scales the
        // sprite linearly; 0.15 lies inside the 0.06 to 0.30 span, which moves in 0.01 steps.
        LIST.add(Setting.slider("sunSize", Setting.Category.SKY, "Sun size",
                "Scales Minecraft's sun sprite. 0.15 is vanilla's size, 0.30 twice as wide. "
                + "The round disc (Square sun off) keeps its own size.",
                0.15f, 0.06f, 0.30f, 0.01f));
        LIST.add(Setting.toggle("sunsetGlow", Setting.Category.SKY, Setting.Scope.TUNE,
                "Sunset glow", "The coloured band along the horizon at sunrise and sunset.", true));
        LIST.add(Setting.slider("sunsetGain", Setting.Category.SKY, "Sunset strength",
                "How strong the sunset and sunrise colours are.", 0.55f, 0.0f, 1.5f, 0.05f));
        LIST.add(Setting.toggle("stars", Setting.Category.SKY, Setting.Scope.TUNE,
                "Stars", "The night sky's stars.", true));
        LIST.add(Setting.slider("starBrightness", Setting.Category.SKY, "Star brightness",
                "Brightness of the stars.", 0.2f, 0.05f, 0.6f, 0.01f));
        // 0 is the bottom of the span and, per the row's text, removes the band; 0.08 in steps of
        // 0.002 gives 40 steps.
        LIST.add(Setting.slider("milkyWay", Setting.Category.SKY, "Milky Way",
                "Brightness of the band across the night sky. 0 removes it.", 0.022f, 0.0f, 0.08f, 0.002f));
        LIST.add(Setting.slider("nebulae", Setting.Category.SKY, "Nebulae",
                "Brightness of the four coloured nebulae. 0 removes them.", 0.0f, 0.0f, 0.3f, 0.01f));
        LIST.add(Setting.toggle("aurora", Setting.Category.SKY, Setting.Scope.TUNE,
                "Aurora", "The aurora over cold biomes at night.", true));
        LIST.add(Setting.slider("moonGlow", Setting.Category.SKY, "Moon glow",
                "The glow around the moon, which also washes out faint stars.", 5.0f, 0.0f, 10.0f, 0.5f));
        LIST.add(Setting.toggle("voxelClouds", Setting.Category.SKY, Setting.Scope.TUNE,
                "Blocky clouds", "The original square clouds, lit by the realism system. Off is the volumetric cumulus.", true));
        LIST.add(Setting.slider("cloudOpacity", Setting.Category.SKY, "Cloud opacity",
                "Optical depth through a blocky cloud cell. Lower shows the sky through the deck.", 9.0f, 1.0f, 12.0f, 0.5f));
        // 16 to 128 in steps of 8 gives 15 positions. profile writes no value for this key, so
        // Quality leaves the cloud march alone.
        LIST.add(Setting.slider("cloudSteps", Setting.Category.SKY, "Cloud march steps",
                "Samples along a view ray through the cloud deck. Fewer is faster and blurrier at the horizon.", 96.0f, 16.0f, 128.0f, 8.0f));
        LIST.add(Setting.slider("cloudLightSteps", Setting.Category.SKY, "Cloud light steps",
                "Samples toward the sun from each cloud sample. Sets how sharply a cloud shades itself.", 4.0f, 1.0f, 6.0f, 1.0f));
        LIST.add(Setting.slider("cloudCoverage", Setting.Category.SKY, "Cloud coverage",
                "Mean sky cover in clear weather. Rain and thunder push it toward overcast on their own.",
                0.42f, 0.10f, 0.80f, 0.02f));
        LIST.add(Setting.toggle("waterClouds", Setting.Category.SKY, Setting.Scope.TUNE,
                "Clouds in reflections", "Reflect the cloud deck in water, not just the clear sky. "
                + "Ice and other traced mirrors show the deck either way.", true));
        // Of the Sky toggles, only this one passes false as its last argument. The Sun under
        // clouds row below matters only while this toggle is on, according to that row's text.
        LIST.add(Setting.toggle("cloudShadows", Setting.Category.SKY, Setting.Scope.TUNE,
                "Cloud shadows", "Clouds shade the ground in clear weather, drifting with the deck. Off keeps the sun unbroken.", false));
        // Its text says lower values give a darker shadow, so 1.0 at the top of the span lets the
        // full sun through, the same as no cloud shadow.
        LIST.add(Setting.slider("cloudShadowMin", Setting.Category.SKY, "Sun under clouds",
                "How much direct sun still reaches the ground under a cloud while Cloud shadows is on. "
                + "Lower is a darker shadow.", 0.35f, 0.0f, 1.0f, 0.05f));

        // Water
        LIST.add(Setting.slider("waterOctaves", Setting.Category.WATER, "Wave octaves",
                "Wind-sea rungs of the wave ladder. 5 is the calibrated sea; fewer is cheaper and smoother.",
                5.0f, 2.0f, 5.0f, 1.0f));
        // Low writes 1 and Medium and High write 2. 0, the bottom of the span, removes the 5 to 50
        // cm ripples.
        LIST.add(Setting.slider("waterDetailRungs", Setting.Category.WATER, "Detail rungs",
                "Propagating rungs below 0.84 m: the 5 to 50 cm ripples. 0 removes them.", 2.0f, 0.0f, 3.0f, 1.0f));
        LIST.add(Setting.toggle("waterSsr", Setting.Category.WATER, Setting.Scope.TUNE,
                "Screen reflections", "Mirror what is on screen in the water surface (the ray trace covers the rest).", true));
        // This is a different key from RIPPLE_N. This toggle has a row and profile never writes
        // it, while the ripple window has no row and every rung writes it.
        LIST.add(Setting.toggle("rippleOn", Setting.Category.WATER, Setting.Scope.TUNE,
                "Ripple simulation", "Rings and wakes from bodies, boats and falling water. Off saves GPU time; rain rings are separate.", true));
        LIST.add(Setting.toggle("waterSheet", Setting.Category.WATER, Setting.Scope.TUNE,
                "Falling water", "Moving, tinted sheets on falls and cascades.", true));
        LIST.add(Setting.toggle("waterWhite", Setting.Category.WATER, Setting.Scope.TUNE,
                "Foam and white water", "Shore foam, crest foam, aeration on falls and splash crowns. "
                + "Off keeps the water clear.", false));
        LIST.add(Setting.toggle("waterSpray", Setting.Category.WATER, Setting.Scope.TUNE,
                "Spray over falls", "Mist and droplets over a plunge pool.", false));
        // 0 is both the bottom of the span and, per the text, a flat surface; up to 16 steps of 1
        // are allowed.
        LIST.add(Setting.slider("waterParallax", Setting.Category.WATER, "Parallax steps",
                "Ray steps through the wave heightfield so crests occlude troughs. 0 is flat.", 0.0f, 0.0f, 16.0f, 1.0f));
        // The text ties this strength to Foam and white water being on. The two rows are separate
        // entries, and nothing in this list links them.
        LIST.add(Setting.slider("waterFoam", Setting.Category.WATER, "Shore foam %",
                "Strength of the lace along open shores, with Foam and white water on.", 25.0f, 0.0f, 100.0f, 5.0f));
        LIST.add(Setting.slider("surfAmp", Setting.Category.WATER, "Surf amplitude",
                "The roller that runs up a beach, in metres.", 0.045f, 0.0f, 0.2f, 0.005f));
        LIST.add(Setting.slider("waterSprayStrength", Setting.Category.WATER, "Spray strength %",
                "How dense the mist over a fall is.", 25.0f, 0.0f, 100.0f, 5.0f));

        // Lighting
        LIST.add(Setting.toggle("galnefen.rt.shadow", Setting.Category.LIGHTING, Setting.Scope.PROP,
                "Ray-traced shadows", "Trace the sun through the Metal side-car for exact shadows and fog sky-occlusion. Restart to apply.", true));
        LIST.add(Setting.toggle("galnefen.rt.fog", Setting.Category.LIGHTING, Setting.Scope.PROP,
                "Ray-traced fog", "Trace sky and sun visibility for the fog's froxels. Restart to apply.", true));
        // Its text says that with this off the ray trace stands in for sun shadows, but mobs and
        // players cast none.
        LIST.add(Setting.toggle("galnefen.shadows", Setting.Category.LIGHTING, Setting.Scope.PROP,
                "Shadow maps", "The rasterised shadow cascades. Off, the ray trace stands in for the sun's "
                + "shadows, but mobs and players cast none. Restart to apply.", true));
        // The values are atlas edge lengths. 2048 is half of 4096 per side, so 2048² / 4096² gives
        // a quarter of the texels, the quarter the text quotes.
        LIST.add(Setting.choice("galnefen.shadowAtlas", Setting.Category.LIGHTING, Setting.Scope.PROP,
                "Shadow resolution", "The shadow atlas edge; 4096 is the shipped size. 2048 halves it "
                + "(a quarter of the memory and fill). Restart to apply.",
                4096.0f, new String[] {"2048", "4096"}, new float[] {2048, 4096}));
        // VANILLA_NAMES picks the label once, at class load. The key and the scope are the same
        // either way.
        LIST.add(Setting.toggle("galnefen.entityShadows", Setting.Category.LIGHTING, Setting.Scope.PROP,
                VANILLA_NAMES ? "Entity shadows" : "Shadows from mobs and items",
                "Mobs, players and items cast shadows. Restart to apply.", true));
        // The three FLAG rows here say Immediate, while the dotted PROP rows around them say
        // Restart to apply.
        LIST.add(Setting.toggle("playerShadow", Setting.Category.LIGHTING, Setting.Scope.FLAG,
                "Player shadow", "Your own body casts a shadow in first person. Immediate.", true));
        LIST.add(Setting.toggle("playerReflection", Setting.Category.LIGHTING, Setting.Scope.FLAG,
                "Player in reflections", "Your own body appears in ray-traced water reflections. Immediate.", true));
        LIST.add(Setting.toggle("dynamicLights", Setting.Category.LIGHTING, Setting.Scope.FLAG,
                "Dynamic lights", "A held torch, a dropped lantern or a burning mob lights its surroundings. Immediate.", true));
        // Low, Medium and High write 4, 6 and 8, all inside the 2 to 12 span in steps of 1.
        LIST.add(Setting.slider("gtaoSteps", Setting.Category.LIGHTING, "AO steps",
                "GTAO samples per direction. More is smoother in crevices.", 8.0f, 2.0f, 12.0f, 1.0f));
        // The rungs write 8, 12 and 16, which are 4 plus 2, 4 and 6 steps of 2, so each preset
        // lands on a slider position.
        LIST.add(Setting.slider("sssSteps", Setting.Category.LIGHTING, "Contact shadow steps",
                "Screen-space contact shadow march length.", 16.0f, 4.0f, 24.0f, 2.0f));
        LIST.add(Setting.toggle("galnefen.entityGbuffer", Setting.Category.LIGHTING, Setting.Scope.PROP,
                "Entities lit by pack", "Draw entities into the G-buffer so they take the pack's lighting. Restart to apply.", true));

        // Reflections
        LIST.add(Setting.toggle("galnefen.rt.reflect", Setting.Category.REFLECTIONS, Setting.Scope.PROP,
                "Ray-traced reflections", "Trace reflection rays for water, metal and ice through the side-car. Restart to apply.", true));
        // The rungs write 16, 20 and 24, which are 8 plus 2, 3 and 4 steps of 4.
        LIST.add(Setting.slider("ssrCoarseSteps", Setting.Category.REFLECTIONS, "Screen trace steps",
                "Coarse march steps of the screen-space trace.", 28.0f, 8.0f, 48.0f, 4.0f));
        LIST.add(Setting.toggle("glassReflect", Setting.Category.REFLECTIONS, Setting.Scope.TUNE,
                "Glass reflections", "Windows and panes reflect the sky and the scene.", true));
        LIST.add(Setting.toggle("glassSsr", Setting.Category.REFLECTIONS, Setting.Scope.TUNE,
                "Glass screen trace", "A window mirrors what is in front of it.", true));
        // It shares the 0.02 to 0.5 span with Iron roughness below; only the first number differs,
        // 0.07 here and 0.10 there.
        LIST.add(Setting.slider("metalRoughGold", Setting.Category.REFLECTIONS, "Gold roughness",
                "Lower is more mirror-like.", 0.07f, 0.02f, 0.5f, 0.01f));
        LIST.add(Setting.slider("metalRoughIron", Setting.Category.REFLECTIONS, "Iron roughness",
                "Lower is more mirror-like.", 0.10f, 0.02f, 0.5f, 0.01f));
        LIST.add(Setting.slider("metalDetailLo", Setting.Category.REFLECTIONS, "Metal texture shade",
                "How far a block's texture may darken a metal's mirror. 1 is a flat mirror.", 0.82f, 0.3f, 1.0f, 0.02f));

        // Volumetrics and fog
        LIST.add(Setting.slider("vlSteps", Setting.Category.VOLUMETRICS, "Max shaft samples",
                "The most march steps a light shaft may take. Only long rays toward the sun reach it; lower saves time there.", 32.0f, 8.0f, 48.0f, 4.0f));
        // The rungs write 128, 160 and 192, which are 48 plus 5, 7 and 9 steps of 16, all below
        // the top of 320.
        LIST.add(Setting.slider("vlMaxDist", Setting.Category.VOLUMETRICS, "Light shaft range",
                "How far the light shafts are marched, in blocks. The haze beyond is not cut off.", 224.0f, 48.0f, 320.0f, 16.0f));
        LIST.add(Setting.slider("fogOpacity", Setting.Category.VOLUMETRICS, "Fog density",
                "Overall density of the air.", 0.10f, 0.0f, 0.5f, 0.01f));
        LIST.add(Setting.toggle("ringFade", Setting.Category.VOLUMETRICS, Setting.Scope.TUNE,
                "Horizon fade", "Dissolve the edge of the drawn world into the sky, as the original fog "
                + "did: the extended horizon's outer edge when that is on, the render-distance ring when "
                + "it is off. Off shows the edge as a line.", true));
        // The first number, 0.10, is the value the text calls the original game's; the span is
        // 0.02 to 0.30.
        LIST.add(Setting.slider("ringFadeWidth", Setting.Category.VOLUMETRICS, "Horizon fade width",
                "How much of the drawn distance the fade spans, 4 to 64 blocks; 0.10 is the original game's.",
                0.10f, 0.02f, 0.30f, 0.01f));
        // Per its text, 0 means no shafts; 0 to 6 in steps of 0.05 gives 120 steps.
        LIST.add(Setting.slider("shaftGain", Setting.Category.VOLUMETRICS, "Light shaft strength",
                "How much brighter sunlit air is than shadowed air. Raises shaft contrast; cannot brighten shade. 0 is no shafts.", 3.0f, 0.0f, 6.0f, 0.05f));
        LIST.add(Setting.slider("moonShaft", Setting.Category.VOLUMETRICS, "Night shaft strength",
                "The moon's light shafts through the air at night.", 1.4f, 0.0f, 3.0f, 0.1f));
        LIST.add(Setting.slider("godrayStrength", Setting.Category.VOLUMETRICS, "Underwater shafts",
                "God rays under the surface.", 3.0f, 0.0f, 6.0f, 0.25f));

        // Foliage and weather
        LIST.add(Setting.toggle("wave", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Waving foliage", "Leaves, grass and crops move in the wind.", true));
        LIST.add(Setting.slider("windBreeze", Setting.Category.FOLIAGE, "Wind strength",
                "The wind at the crest of its breathing in clear weather.", 1.1f, 0.0f, 3.0f, 0.05f));
        // This is a multiplier, so the span starts at 1.0: rain can only strengthen the wind,
        // never calm it.
        LIST.add(Setting.slider("windRain", Setting.Category.FOLIAGE, "Wind in rain (x)",
                "Multiplier on the wind while it rains.", 1.4f, 1.0f, 4.0f, 0.1f));
        LIST.add(Setting.toggle("snowLeaves", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Snow on leaves", "Leaves and grass whiten in snowing biomes.", true));
        LIST.add(Setting.toggle("seagrass", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Sea grass sway", "Underwater plants move with the water.", true));
        LIST.add(Setting.toggle("weather", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Weather effects", "Rain in the world, snow, beads on the lens.", true));
        LIST.add(Setting.toggle("wetness", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Wet ground", "Rain darkens and glosses the ground and fills puddles where it actually falls.", true));
        LIST.add(Setting.toggle("rainSplash", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Rain splashes", "Small splash crowns where raindrops land on the ground.", true));
        LIST.add(Setting.toggle("lensRain", Setting.Category.FOLIAGE, Setting.Scope.TUNE,
                "Rain on the lens", "Beads and runnels on the camera while it rains and you stand in the open. Off keeps the rain in the world.", true));
        // 0 removes the streaks per its text; 0 to 100 in steps of 5 gives 20 steps.
        LIST.add(Setting.slider("rainStreaks", Setting.Category.FOLIAGE, "Rain streak opacity %",
                "How solid the falling rain is. 0 removes the streaks.", 50.0f, 0.0f, 100.0f, 5.0f));

        // Textures
        LIST.add(Setting.toggle("ctmGlass", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Connected glass", "Glass, tinted and stained glass lose the frame between neighbouring blocks.", true));
        LIST.add(Setting.toggle("ctmSandstone", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Connected sandstone", "A wall of stacked sandstone keeps one cap band instead of a stripe on every block.", true));
        LIST.add(Setting.toggle("betterGrass", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Better grass", "Grass block sides on a grassy slope show grass instead of dirt.", true));
        LIST.add(Setting.toggle("naturalTextures", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Natural textures", "Sand, dirt, gravel, stone and grass tops are turned per block to break the tiling.", false));
        LIST.add(Setting.toggle("pom", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Parallax mapping", "Relief on blocks from their own texture.", false));
        LIST.add(Setting.toggle("labpbr", Setting.Category.TEXTURES, Setting.Scope.TUNE,
                "Resource pack normal and specular maps",
                "Use the normal and specular maps (LabPBR _n and _s textures) a resource pack ships, on "
                + "blocks, items, chests, signs, beds and mobs: surface relief, roughness, metals and "
                + "glowing texels. Does nothing without such a pack. Off ignores the maps.", true));
        // At 0 the relief is flat, while the maps' occlusion, roughness and metals still apply.
        // 2.0 at the top doubles the pack's own strength.
        LIST.add(Setting.slider("labpbrNormal", Setting.Category.TEXTURES, "Normal map strength",
                "How strongly a resource pack's normal maps bend the light. 1.00 is the pack's own; 0 "
                + "is flat, and the maps' occlusion, roughness and metals still apply.",
                1.00f, 0.0f, 2.0f, 0.05f));

        // Resource-pack features; each steps aside for its dedicated mod.
        if (PACK_ROWS) {
            // These rows are added only when PACK_ROWS is on. With galnefen.packFeatureRows set to
            // false, all five are absent: in(TEXTURES) returns five fewer rows and byKey returns
            // null for their keys.
            LIST.add(Setting.toggle("galnefen.ctm", Setting.Category.TEXTURES, Setting.Scope.PROP,
                    "Pack connected textures", "OptiFine CTM from resource packs (connected glass, "
                    + "bookshelves, random tiles). Steps aside for Continuity.", true));
            LIST.add(Setting.toggle("galnefen.cem", Setting.Category.TEXTURES, Setting.Scope.PROP,
                    "Custom entity models", "OptiFine CEM models and animations from resource packs "
                    + "(.jem, .jpm), such as Fresh Animations. Steps aside for Entity Model Features.", true));
            LIST.add(Setting.toggle("galnefen.randomEntities", Setting.Category.TEXTURES, Setting.Scope.PROP,
                    "Random entity textures", "OptiFine random mob textures from resource packs. "
                    + "Steps aside for Entity Texture Features. Applies at the next launch.", true));
            LIST.add(Setting.toggle("galnefen.emissiveEntities", Setting.Category.TEXTURES, Setting.Scope.PROP,
                    "Emissive entity textures", "Glowing _e layers on mobs from resource packs. "
                    + "Steps aside for Entity Texture Features. Applies at the next launch.", true));
            // It is the only one of the five whose text names neither a mod to step aside for nor
            // when the change applies.
            LIST.add(Setting.toggle("galnefen.customSky", Setting.Category.TEXTURES, Setting.Scope.PROP,
                    "Custom sky", "OptiFine sky layers from resource packs.", true));
        }

        // Post-processing
        LIST.add(Setting.slider("exposureComp", Setting.Category.POST, "Exposure",
                "Exposure compensation: brighter or darker than the auto-exposure's choice, in stops "
                + "(EV). 0 is the pack's own balance.",
                0.0f, -2.0f, 2.0f, 0.25f));
        // The span runs from 0.25 to 3.0 in quarter steps, so the adjustment never stops entirely.
        LIST.add(Setting.slider("adaptSpeed", Setting.Category.POST, "Adaptation speed",
                "How fast the eye adjusts between bright and dark. Lower is gentler on the eyes; "
                + "1.00 is the pack's own.",
                1.0f, 0.25f, 3.0f, 0.25f));
        LIST.add(Setting.slider("saturation", Setting.Category.POST, "Saturation",
                "Colour strength. 1.00 is the pack's own look; below it is calmer, above it more "
                + "vivid (never clipped).",
                1.0f, 0.0f, 1.5f, 0.05f));
        // Per its text, the sharpening also follows the upscale whenever Render scale is below
        // 100%.
        LIST.add(Setting.slider("sharpness", Setting.Category.POST, "Sharpness",
                "How much the image is sharpened after anti-aliasing (and after the upscale below "
                + "100% render scale).",
                0.24f, 0.0f, 0.6f, 0.02f));
        LIST.add(Setting.slider("vignetteStrength", Setting.Category.POST, "Vignette",
                "How much the corners darken, as a real lens does. 0 turns it off.",
                0.35f, 0.0f, 0.7f, 0.05f));
        // Its text says 0 skips the glow's cost as well as the glow.
        LIST.add(Setting.slider("bloomStrength", Setting.Category.POST, "Bloom",
                "How much bright light glows into its surroundings. 0 turns the glow off and skips its cost.",
                0.07f, 0.0f, 0.2f, 0.01f));
        // profile writes this key only when LADDER_CA is on: 0.0 at Low and 1.0 at Medium and
        // High. The toggle's value therefore travels in that map as a float, 0 or 1.
        LIST.add(Setting.toggle("chromaticAberration", Setting.Category.POST, Setting.Scope.TUNE,
                "Chromatic aberration", "A hair of red and blue fringe toward the corners, as a real lens has.", true));
        LIST.add(Setting.toggle("flare", Setting.Category.POST, Setting.Scope.TUNE,
                "Lens flare", "Ghosts and a halo when the sun is in view and not behind anything.", true));
        LIST.add(Setting.toggle("purkinje", Setting.Category.POST, Setting.Scope.TUNE,
                "Night colour shift", "Moonlit scenes shift toward blue-grey, as the eye does in the "
                + "dark. Caves, the Nether and bright lights keep their colour.", true));
        LIST.add(Setting.toggle("dof", Setting.Category.POST, Setting.Scope.TUNE,
                "Depth of field", "Blur the background when something within a few blocks is under the crosshair.", false));
        LIST.add(Setting.slider("dofStrength", Setting.Category.POST, "DoF strength",
                "How strong that blur is. 1.00 is a real lens at the default field of view.",
                1.0f, 0.25f, 2.0f, 0.05f));
        // The rungs write 6, 8 and 12, within 4 to 16 in steps of 2. High's 12 equals this row's
        // first number.
        LIST.add(Setting.slider("dofTaps", Setting.Category.POST, "DoF taps",
                "Samples of the blur kernel. More is smoother and costs more.",
                12.0f, 4.0f, 16.0f, 2.0f));
        LIST.add(Setting.toggle("grain", Setting.Category.POST, Setting.Scope.TUNE,
                "Film grain", "A fine grain that grows as the scene gets darker, like a camera raising its sensitivity.", false));

        // Performance and overlays
        LIST.add(Setting.toggle("showFps", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Show FPS", "Frames per second and frame time in the corner, over the last second.", false));
        LIST.add(Setting.toggle("showPasses", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Show pass timings", "GPU milliseconds per Rockstar Shaders pass, live, the costliest first.", false));
        // The 1% low is averaged over ten seconds: at 60 fps that is the mean of the slowest 6 of
        // about 600 frames.
        LIST.add(Setting.toggle("fpsExtended", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Extended FPS", "Add the slowest frame and the 1% low (the mean of the slowest 1% of "
                + "frames) over the last ten seconds.", false));
        LIST.add(Setting.toggle("showCoords", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Show coordinates", "Position, facing and biome in the overlay corner. Hidden where the "
                + "game hides them (Reduced Debug Info).", false));
        // 0.0 puts the overlays top left and 1.0 top right.
        LIST.add(Setting.choice("overlayCorner", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Overlay corner", "Which corner the overlays sit in.",
                0.0f, new String[] {"Top left", "Top right"}, new float[] {0.0f, 1.0f}));
        LIST.add(Setting.toggle("leafCulling", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Smart leaf culling", "Skip leaf faces buried three leaves deep inside a canopy. Trees look "
                + "nearly the same from outside and draw far fewer faces. Rebuilds the loaded chunks when "
                + "changed.", true));
        // 0.75 per axis is 0.75 × 0.75 = 0.5625 of the pixels, the "about half" in the text. Low,
        // Medium and High write 0.50, 0.58 and 0.67, the three lowest values here.
        LIST.add(Setting.choice("renderScale", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Render scale", "Render the world at a fraction of the window's resolution and upscale it; the menus "
                + "stay sharp. 75% (the default) draws about half the pixels. Immediate. Not used while MetalFX is on.",
                0.75f, new String[] {"50%", "58%", "67%", "75%", "83%", "92%", "100%"},
                new float[] {0.5f, 0.58f, 0.67f, 0.75f, 0.83f, 0.92f, 1f}));
        // 0.0 is Off and the other values are frame rates. The lowest, 20, matches the rate the
        // text says the scaling goes lower only to keep.
        LIST.add(Setting.choice("targetFps", Setting.Category.PERFORMANCE, Setting.Scope.FLAG,
                "Target FPS", "While frames miss this rate, lower the render scale in steps below Render scale, "
                + "and raise it again when there is room. It stops at one world pixel per screen point (half of "
                + "each axis on a Retina display, full resolution on a standard monitor) and goes lower only to "
                + "keep 20 fps. A step that does not make frames faster is undone and not tried again for a while, "
                + "so a busy CPU never blurs the picture for nothing. It waits while the game itself limits the "
                + "frame rate (AFK, minimised). Not used while MetalFX is on.",
                60.0f, new String[] {"Off", "20", "30", "45", "60", "90", "120"},
                new float[] {0.0f, 20.0f, 30.0f, 45.0f, 60.0f, 90.0f, 120.0f}));
        // This is a PROP row whose text says Immediate, unlike the Restart to apply text on most
        // other PROP rows.
        LIST.add(Setting.toggle("galnefen.mfx", Setting.Category.PERFORMANCE, Setting.Scope.PROP,
                "MetalFX (experimental)", "Render below the window size and rebuild the frame with Apple's "
                + "MetalFX temporal upscaler instead of Render scale. Experimental: it is softer than the default "
                + "path while the camera moves. Needs the ray-tracing side-car; without it Render scale stays in "
                + "charge. Immediate.", false));
        // Its values are the first five Render scale values. profile never writes this key, so a
        // Quality preset leaves it unchanged.
        LIST.add(Setting.choice("galnefen.mfx.scale", Setting.Category.PERFORMANCE, Setting.Scope.PROP,
                "MetalFX scale", "The internal resolution while MetalFX is on; the frame is rebuilt to the window. "
                + "Immediate.", 0.67f, new String[] {"50%", "58%", "67%", "75%", "83%"},
                new float[] {0.5f, 0.58f, 0.67f, 0.75f, 0.83f}));
    }

    /** The list, in defined order. */
    public static List<Setting> all() {
        // This returns LIST itself, not a copy, so every caller shares one list. It already
        // reflects PACK_ROWS, because that choice was made during class loading.
        return LIST;
    }

    /** The rows under one heading, in defined order. */
    public static List<Setting> in(Setting.Category category) {
        // Each call builds a new list, so a caller may change it without touching LIST. A category
        // with no rows gives an empty list, never null.
        List<Setting> rows = new ArrayList<>();
        for (Setting setting : LIST) {
            // Enum constants are singletons, so == is an exact category match.
            if (setting.category() == category) {
                rows.add(setting);
            }
        }
        return rows;
    }

    /** The entry bound to a key, or null. */
    public static Setting byKey(String key) {
        // This is a linear scan in add order. It returns the first match, so if two rows share a
        // key, only the earlier one is found.
        for (Setting setting : LIST) {
            if (setting.key().equals(key)) {
                return setting;
            }
        }
        // The scan reaches this for RIPPLE_N, which has no row, and for the five pack keys when
        // PACK_ROWS is off.
        return null;
    }

    /**
     * The values one Quality rung writes: 0 is Low, 1 Medium, 2 High; any
     * other rung gets the defaults of the same keys.
     *
     * <p>With {@link #LADDER_CA} on, Low also turns Chromatic aberration off
     * and Medium and High turn it on.
     */
    public static Map<String, Float> profile(int rung) {
        // LinkedHashMap keeps put order, so iterating the result gives keys in the order they are
        // written below; the default branch copies Low's order.
        Map<String, Float> custom = new LinkedHashMap<>();
        // Arrow cases do not fall through, so each rung runs only its own block.
        switch (rung) {
            // Low. Rungs 0, 1 and 2 each put the same eleven keys, or twelve with LADDER_CA. The
            // default branch relies on this, because it resets exactly the keys Low sets: a key
            // added to Medium or High but not to Low would never return to its default at Ultra.
            case 0 -> {
                // 0.50 is the smallest Render scale value, so Low writes the lowest resolution the
                // choice offers.
                custom.put("renderScale", 0.50f);
                custom.put("extendedDistanceChunks", 32.0f);
                custom.put("extendedGenerateChunks", 16.0f);
                // RIPPLE_N has no row, and the Quality text says it takes effect at the next
                // launch. Low and Medium both write 512; High doubles it to 1024.
                custom.put(RIPPLE_N, 512.0f);
                // Low and Medium use 4 of the slider's 2 to 5 span; High writes 5.
                custom.put("waterOctaves", 4.0f);
                custom.put("waterDetailRungs", 1.0f);
                custom.put("gtaoSteps", 4.0f);
                custom.put("sssSteps", 8.0f);
                custom.put("ssrCoarseSteps", 16.0f);
                custom.put("vlMaxDist", 128.0f);
                custom.put("dofTaps", 6.0f);
                // LADDER_CA is fixed at class load, so the key set is the same on every call
                // within one run.
                if (LADDER_CA) {
                    custom.put("chromaticAberration", 0.0f);
                }
            }
            // Medium raises render scale to 0.58 and the horizon to 48 chunks, up from Low's 0.50
            // and 32, but keeps Low's ripple window of 512.
            case 1 -> {
                custom.put("renderScale", 0.58f);
                custom.put("extendedDistanceChunks", 48.0f);
                custom.put("extendedGenerateChunks", 32.0f);
                custom.put(RIPPLE_N, 512.0f);
                custom.put("waterOctaves", 4.0f);
                custom.put("waterDetailRungs", 2.0f);
                custom.put("gtaoSteps", 6.0f);
                custom.put("sssSteps", 12.0f);
                custom.put("ssrCoarseSteps", 20.0f);
                custom.put("vlMaxDist", 160.0f);
                custom.put("dofTaps", 8.0f);
                if (LADDER_CA) {
                    custom.put("chromaticAberration", 1.0f);
                }
            }
            // High: every value is at or above Medium's. Generation reaches 48 chunks, equal to
            // its horizon distance of 48.
            case 2 -> {
                custom.put("renderScale", 0.67f);
                custom.put("extendedDistanceChunks", 48.0f);
                custom.put("extendedGenerateChunks", 48.0f);
                custom.put(RIPPLE_N, 1024.0f);
                custom.put("waterOctaves", 5.0f);
                custom.put("waterDetailRungs", 2.0f);
                custom.put("gtaoSteps", 8.0f);
                custom.put("sssSteps", 16.0f);
                custom.put("ssrCoarseSteps", 24.0f);
                custom.put("vlMaxDist", 192.0f);
                custom.put("dofTaps", 12.0f);
                if (LADDER_CA) {
                    custom.put("chromaticAberration", 1.0f);
                }
            }
            // Ultra (and any other rung) stores every knob the Low rung sets at its default: the shipped look.
            default -> {
                // This calls profile(0) only for its key set, and its values are ignored. The
                // recursion goes one level deep, because case 0 never reaches this branch. Rung 3
                // (Ultra), rung 4 (Custom) and any negative or larger number all arrive here.
                for (String key : profile(0).keySet()) {
                    // Each value is whatever SettingsAccess.defaultOfKey returns for the key,
                    // including RIPPLE_N and, with LADDER_CA on, chromaticAberration.
                    custom.put(key, SettingsAccess.defaultOfKey(key));
                }
            }
        }
        // The result is never null and never empty. Every rung returns eleven entries, or twelve
        // with LADDER_CA on.
        return custom;
    }
}

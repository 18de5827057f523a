// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    final Properties properties;
    private final BlockState defaultState;
    private final StateDefinition stateDefinition;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
        this.stateDefinition = new StateDefinition(defaultState);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition getStateDefinition() { return stateDefinition; }

    // What a state of this block answers; the stand-in's blocks have one state each.
    public int lightEmission() { return properties.light; }
    public MapColor mapColor() { return properties.mapColor; }
    public boolean isAir() { return properties.air; }
    public boolean occludes() { return properties.occludes; }
    public boolean replaceable() { return properties.replaceable; }
    public boolean fullCollision() { return properties.fullCollision; }
    public Fluid fluid() { return properties.fluid; }
    /**
     * Tags are fixed at construction here, not loaded from data as in the game.
     */
    public boolean isIn(TagKey<Block> tag) { return properties.tags.contains(tag); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    // Solid, opaque, full cube unless told otherwise.
    public static final class Properties {
        int light;
        MapColor mapColor = MapColor.STONE;
        boolean air, occludes = true, replaceable, fullCollision = true;
        Fluid fluid = Fluids.EMPTY;
        Set<TagKey<Block>> tags = Set.of();

        public static Properties of(MapColor color) { Properties p = new Properties(); p.mapColor = color; return p; }
        public Properties light(int level) { light = level; return this; }
        // Lets light through and shows what is behind (glass, leaves, ice).
        public Properties noOcclusion() { occludes = false; return this; }
        // Not a full cube: no occlusion, no full collision box (panes, rods, plants, snow layers).
        public Properties partial() { occludes = false; fullCollision = false; return this; }
        // Plants, fluids, fire, air: a placement overwrites them.
        public Properties replaceable() { partial(); replaceable = true; return this; }
        /**
         * These imply partial(); in the game's Properties each flag is set separately.
         */
        public Properties air() { replaceable(); air = true; return this; }
        public Properties fluid(Fluid f) { replaceable(); fluid = f; return this; }
        @SafeVarargs public final Properties tags(TagKey<Block>... t) { tags = Set.of(t); return this; }
    }
}

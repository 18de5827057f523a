// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {}

    public static final Registry<WorldPreset> REGISTRY = new Registry<>(Registries.WORLD_PRESET);
    public static final ResourceKey<WorldPreset> NORMAL = REGISTRY.register(Identifier.withDefaultNamespace("normal"),
        new WorldPreset(() -> new WorldDimensions(new NoiseBasedChunkGenerator(Holder.direct(NoiseGeneratorSettings.OVERWORLD))))).key();
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Opens worlds from the saves folder: a world that is already there is loaded, otherwise it is made. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final Path savesDir;

    public WorldOpenFlows(Minecraft minecraft, Path savesDir) {
        this.minecraft = minecraft;
        this.savesDir = savesDir;
    }

    /** Starts the integrated server on the world and joins it; on failure the parent screen comes back. */
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        try {
            minecraft.joinWorld(new IntegratedServer(savesDir.resolve(levelName), settings, options, dimensions.apply(RegistryAccess.INSTANCE)));
        } catch (RuntimeException e) {
            minecraft.gui.setScreen(parent);
            throw e;
        }
    }
}

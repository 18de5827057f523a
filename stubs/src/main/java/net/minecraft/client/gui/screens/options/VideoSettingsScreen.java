// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends OptionsSubScreen {
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(lastScreen, options, Component.literal("Video Settings"));
    }

    @Override
    protected void addOptions() {
        // Only part of the game's video options; GUI scale and brightness, for one, are absent.
        list.addBig(options.preferredGraphicsBackend());
        list.addSmall(options.renderDistance(), options.simulationDistance(), options.fov(), options.mipmapLevels(),
                options.improvedTransparency(), options.entityShadows(), options.chunkSectionFadeInTime(), options.hideLightningFlash());
    }
}

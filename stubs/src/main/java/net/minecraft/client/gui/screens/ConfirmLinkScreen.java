// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Asks before a link is opened; "Open" hands it to the system (here: the log). */
public class ConfirmLinkScreen extends ConfirmScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private ConfirmLinkScreen(Screen parent, URI uri, boolean trusted) {
        super(open -> {
            if (open) LOGGER.info("Opening link {}", uri);
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(parent);
        }, Component.literal(trusted ? "Open this link?" : "Do you want to open this link or copy it to your clipboard?"),
                Component.literal(uri.toString()), Component.literal("Open"), Component.literal("Cancel"));
    }

    public static void confirmLinkNow(Screen parent, URI uri, boolean trusted) {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri, trusted));
    }
}

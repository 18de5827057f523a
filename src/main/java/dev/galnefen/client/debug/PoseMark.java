package dev.galnefen.client.debug;

import com.mojang.blaze3d.platform.InputConstants;

import static dev.galnefen.client.GalneFenClient.LOG;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Prints the player's pose on demand.
 *
 * <p>Press the key in-world to print an exact pose line to the log and echo it to chat, in the
 * form used by {@code galnefen.autopilot.pose}.</p>
 *
 * <p>On by default in a development environment; {@code -Dgalnefen.poseMark} overrides
 * that.</p>
 */
public final class PoseMark {

    /**
     * Raw key code polled every tick, independent of the keybinding settings.
     */
    private static final int K_POSE = InputConstants.KEY_P;
    private static boolean wasDown;
    private static final boolean ENABLED = System.getProperty(
        "galnefen.poseMark") != null ? Boolean.getBoolean("galnefen.poseMark")
        : FabricLoader.getInstance().isDevelopmentEnvironment();

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(PoseMark::tick);
    }

    private static void tick(Minecraft mc) {
        boolean down = InputConstants.isKeyDown(K_POSE);
        boolean justPressed = down && !wasDown;
        // wasDown is updated before the early returns, so holding the key fires only once per
        // press.
        wasDown = down;
        if (!justPressed || mc.player == null || mc.level == null) return;
        if (mc.gui.screen() != null) return; // not while a menu owns focus
        if (!ENABLED) return;

        // Position at eye height, rotation, and the time of day.
        long time = Math.floorMod(mc.level.getOverworldClockTime(), 24000L);
        String line = String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%.1f,%.1f,%d",
            mc.player.getX(), mc.player.getEyeY(), mc.player.getZ(), mc.player.getYRot(),
            mc.player.getXRot(), time);
        LOG.info("POSE galnefen.autopilot.pose={}", line);
        // The section-sign codes set the colour of the prefix and then reset it.
        mc.player.sendSystemMessage(Component.literal("\u00a7b[pose] \u00a7r" + line));
    }
}

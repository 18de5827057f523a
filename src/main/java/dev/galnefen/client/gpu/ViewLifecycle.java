package dev.galnefen.client.gpu;

import dev.galnefen.client.GalneFenClient;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/**
 * Detects new camera: a fresh presentation (another world) and a respawn.
 * Both are the same event for the adaptation (the eye cannot compare the two
 * scenes).
 */
public final class ViewLifecycle
{
    private ViewLifecycle()
    {
    }

    /** Set {@code galnefen.exposure.resetOnJoin=false} for eye comparisons. */
    private static final boolean RESET_ON_JOIN =
            !"false".equals(System.getProperty("galnefen.exposure.resetOnJoin"));

    /**
     * Weak references let a previous connection or player be collected after leaving, while the
     * identity comparison still works until then.
     */
    private static WeakReference<Object> lastConnectionRef
            = new WeakReference<>(null);
    private static WeakReference<Object> lastPlayerRef
            = new WeakReference<>(null);
    private static boolean lastPlayerDead;

    /** Once per frame. */
    public static void onFrame()
    {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        LocalPlayer player = minecraft.player;

        Object lastConnection = lastConnectionRef.get();
        Object lastPlayer = lastPlayerRef.get();

        // A reset is only considered when the player object changes, so a dead player lying in
        // place triggers nothing until the respawned player appears.
        if (RESET_ON_JOIN && player != null && player != lastPlayer) {
            // A new connection counts as a new world; a respawn only counts
            // within the same connection, after the previous player died.
            boolean newWorld = connection != lastConnection;
            // Dying without a new player object, or a new player after a living one, does not
            // reset exposure.
            boolean respawned = !newWorld && lastPlayer != null && lastPlayerDead;
            if (newWorld || respawned) {
                NacreRenderer renderer = GalneFenClient.renderer();
                if (renderer != null) {
                    renderer.resetExposure();
                    GalneFenClient.LOG.info(
                            "exposure: new {}; the eye adapts from scratch",
                            newWorld ? "world" : "life");
                }
            }
        }

        // Updated after the check so this frame compares against the previous frame's objects.
        if (connection != lastConnection) {
            lastConnectionRef = new WeakReference<>(connection);
        }
        if (player != lastPlayer) {
            lastPlayerRef = new WeakReference<>(player);
        }
        // Recorded each frame so the next player change can tell whether the previous player was
        // dead.
        lastPlayerDead = minecraft.player != null && minecraft.player.isDeadOrDying();
    }
}

package dev.galnefen.client.debug;

import static dev.galnefen.client.GalneFenClient.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Builds the fixed connected-texture bench and reports what the commands did.
 *
 * <p>Enabled with {@code -Dgalnefen.ctmbench=1}; the bench is built once the player is
 * within 128 blocks of it in a single-player world.</p>
 */
public final class CtmBench {

    /**
     * Fixed site of the bench; the build region runs from X - 6 to X + 59 along X, Y to Y + 14
     * vertically, and Z - 10 to Z + 10 along Z.
     */
    public static final int X = 1000;
    public static final int Y = 140;
    public static final int Z = 1000;

    // Spacing of the panels along X, and the width and height of each panel.
    public static final int PITCH = 7;
    /**
     * With PANEL 5 and PITCH 7, neighbouring panels are separated by a two-block gap, e.g. the
     * first spans X..X+4 and the second X+7..X+11.
     */
    public static final int PANEL = 5;

    private static boolean enabled;
    private static boolean built;
    private static int attempts;
    /**
     * Ticks left before the next build attempt; 40 ticks is about two seconds at 20 TPS.
     */
    private static int cooldown;

    /** Commands that did not succeed, not counting the clearing fills. */
    private static volatile int commandFailures;

    public static void init() {
        enabled = "1".equals(System.getProperty("galnefen.ctmbench"));
        if (!enabled) return;
        ClientTickEvents.END_CLIENT_TICK.register(CtmBench::tick);
        LOG.info("ctm bench armed at ({}, {}, {})", X, Y, Z);
    }

    private static void tick(Minecraft mc) {
        if (!enabled || built) return;
        IntegratedServer server = mc.getSingleplayerServer();
        if (mc.level == null || mc.player == null || server == null) return;

        // The cooldown gives the server time to run the previous batch before commandFailures is
        // checked again.
        if (cooldown > 0) { cooldown--; return; }

        // Only build when the player is within 128 blocks of the site.
        double dx = mc.player.getX() - (X + 3 * PITCH);
        double dz = mc.player.getZ() - Z;
        if (dx * dx + dz * dz > 128.0 * 128.0) return;

        build(server);
        cooldown = 40;
        // Retry while commands are rejected, up to 12 attempts.
        if (commandFailures != 0 && ++attempts < 12) return;
        built = true;
        if (commandFailures != 0) {
            LOG.warn("ctm bench: giving up with {} rejected command(s); the shot is NOT the bench",
                commandFailures);
        }
    }

    /**
     * Builds the panels and the platform under them.
     */
    public static void build(IntegratedServer server) {
        if (server == null) return;
        List<String> cmds = new ArrayList<>();

        // Clear the space above and lay the floor.
        cmds.add(fill(X - 6, Y + 1, Z - 10, X + PITCH * 6 + PANEL + 6, Y + 14, Z + 10, "air"));
        cmds.add(fill(X - 6, Y, Z - 10, X + PITCH * 6 + PANEL + 6, Y, Z + 10, "smooth_stone"));

        String[] blocks = { "glass", "glass_pane", "bookshelf", "sandstone", "stone", "dirt" };
        for (int i = 0; i < blocks.length; i++) {
            int x0 = X + i * PITCH;
            // Each panel is a one-block-thick wall, PANEL wide and five blocks tall, standing on
            // the floor at Y + 1 to Y + 5.
            cmds.add(fill(x0, Y + 1, Z, x0 + PANEL - 1, Y + 5, Z, blocks[i]));
            // A lone block in front of each panel.
            cmds.add(set(x0, Y + 1, Z + 3, blocks[i]));
        }
        // A grass strip behind the stone panel, and one grass block in the gap beside that panel.
        int gx = X + 4 * PITCH;
        // With gx = X + 28, the strip covers X + 28 to X + 32 on the row Z - 1, directly behind
        // the stone panel.
        cmds.add(fill(gx, Y + 1, Z - 1, gx + PANEL - 1, Y + 1, Z - 1, "grass_block"));
        // X + 27 is the last block of the gap between the sandstone and stone panels.
        cmds.add(set(gx - 1, Y + 1, Z, "grass_block"));

        // Reset only after the commands are built, so lastFailures reflects just this batch.
        server.executeBlocking(() -> {
            commandFailures = 0;
            for (String c : cmds) run(server, c);
        });
        LOG.info("ctm bench: built {} panels at ({}, {}, {}), {} command(s) rejected",
            blocks.length, X, Y, Z, commandFailures);
    }

    /** Commands rejected in the last build. {@link #build} resets this before sending. */
    public static int lastFailures() {
        return commandFailures;
    }

    private static String fill(int ax, int ay, int az, int bx, int by, int bz, String block) {
        return String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s", ax, ay, az, bx, by, bz, block);
    }

    private static String set(int x, int y, int z, String block) {
        return String.format(Locale.ROOT, "setblock %d %d %d %s", x, y, z, block);
    }

    private static void run(IntegratedServer server, String command) {
        try {
            // A clearing fill fails when nothing needed changing, so its failures are neither
            // logged nor counted.
            boolean mayBeNoOp = command.startsWith("fill") && command.endsWith(" air");
            CommandSourceStack source = server.createCommandSourceStack()
                // Log failure messages; success messages are dropped.
                .withSource(new CommandSource() {
                    @Override public void sendSystemMessage(Component component) {
                        if (!mayBeNoOp) LOG.warn("ctm bench: '{}' -> {}", command, component.getString());
                    }
                    @Override public boolean acceptsSuccess() { return false; }
                    @Override public boolean acceptsFailure() { return true; }
                    @Override public boolean shouldInformAdmins() { return false; }
                })
                .withCallback((ok, value) -> {
                    // The callback counts once per failed command, separately from the message
                    // logging above.
                    if (!ok && !mayBeNoOp) commandFailures++;
                });
            server.getCommands().performPrefixedCommand(source, command);
        } catch (RuntimeException e) {
            LOG.warn("ctm bench: '{}' failed: {}", command, e.toString());
        }
    }
}

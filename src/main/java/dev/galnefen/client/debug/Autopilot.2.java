package dev.galnefen.client.debug;
import dev.galnefen.client.GalneFenClient;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public final class Autopilot {
	private static double anchorX;
	private static double anchorZ;

	private static final boolean COMBO_FIXTURES = Boolean.getBoolean("galnefen.autopilot.comboFixtures");
	/** Y level of the fixture test-bed; the dumpFluids y offsets are relative to it. */
	private static final int TESTBED_Y = 80;
	private static final Shot ANCHOR_SHOT =
		new Shot("anchor", List.of(), 0f, 0f, 1);
	private static boolean testbedBuilt;
	private static int unknownIdFailures = 0;
	private static volatile int commandFailures;
	private static int testbedAttempts;
	private static int benchAttempts;
	private static final int TESTBED_ATTEMPTS = 4;
	private static volatile boolean testbedReady;
	private static boolean testbedLit;
	private static int litWait;

	/**
	 * Logs a per-layer map of the fluids in the box given by the
	 * {@code galnefen.autopilot.dumpFluids} property (x0,z0,x1,z1,y0,y1 relative to the anchor
	 * and the test-bed height): '.' air, '#' solid, 'S' source, 'F' falling, digits for flow amount.
	 */
	private static void dumpFluids(Minecraft mc, String label) {
		final String spec = System.getProperty("galnefen.autopilot.dumpFluids");
		final IntegratedServer server = mc.getSingleplayerServer();
		if (spec == null || server == null) return;
		// Fewer than six comma-separated values throws ArrayIndexOutOfBoundsException, and a
		// non-integer throws NumberFormatException, both on the calling thread.
		final String[] p = spec.split(",");
		// Offsets are added to the anchor truncated toward zero, so a negative anchor like -3.7
		// gives -3, not -4.
		final int x0 = (int) anchorX + Integer.parseInt(p[0].trim());
		final int z0 = (int) anchorZ + Integer.parseInt(p[1].trim());
		final int x1 = (int) anchorX + Integer.parseInt(p[2].trim());
		final int z1 = (int) anchorZ + Integer.parseInt(p[3].trim());
		final int y0 = TESTBED_Y + Integer.parseInt(p[4].trim());
		final int y1 = TESTBED_Y + Integer.parseInt(p[5].trim());
		// The scan reads world state, so it runs on the integrated server thread; the log lines
		// appear later, not before this method returns.
		server.execute(() -> {
			ServerLevel level = server.overworld();
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// Layers print top-down; if y0 > y1 or x0 > x1 nothing is printed for that axis.
			for (int y = y1; y >= y0; y--) {
				StringBuilder sb = new StringBuilder();
				sb.append("fluids ").append(label).append(" y=").append(y - TESTBED_Y)
					.append(" x ").append(x0 - (int) anchorX).append("..").append(x1 - (int) anchorX).append('\n');
				for (int z = z0; z <= z1; z++) {
					// Row labels are signed offsets from the anchor, e.g. "z  -2".
					sb.append(String.format("  z%+4d ", z - (int) anchorZ));
					for (int x = x0; x <= x1; x++) {
						FluidState fluid = level.getFluidState(pos.set(x, y, z));
						char c;
						if (fluid.isEmpty()) {
							c = level.getBlockState(pos).isAir() ? '.' : '#';
						} else if (fluid.isSource()) {
							c = 'S';
						} else if (fluid.getValueOrElse(FlowingFluid.FALLING, false)) {
							c = 'F';
						} else {
							// A flowing amount is one digit here, e.g. amount 7 prints '7'.
							c = (char) ('0' + fluid.getAmount());
						}
						sb.append(c);
					}
					sb.append('\n');
				}
				GalneFenClient.LOG.info(sb.toString());
			}
		});
	}

}

/*
 * Shows a screen that plans a chunk pregeneration area and reports on it, reading and writing the
 * shared LodPregen instance from `LodPregen.get()`. The text boxes and cycle buttons built in
 * `addOptions` push each edit straight into LodPregen through their responders. `tick` calls
 * `refreshButtons` every tick, so labels and enabled states follow the run state.
 * `extractRenderState` draws the progress readout into the space reserved by the spacer from
 * `addFooter`. `FOOTER_RUN` decides whether Start and Pause are built in `addFooter` or in
 * `addOptions`, so the widget fields not built stay null and `refreshButtons` checks each one.
 */
package dev.galnefen.client.settings;

import dev.galnefen.client.lod.LodPregen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The Pregenerate screen: plans an area of chunks around a centre and shows the live state of the
 * {@link LodPregen} run.
 */
public final class GalneFenPregenScreen extends GalneFenSubScreen {
	/**
	 * Each widget field is null until `addOptions` or `addFooter` builds it; `refreshButtons` and
	 * `extractRenderState` skip any that is still null.
	 */
	private EditBox centreX;
	private EditBox centreZ;
	private EditBox radius;
	private Button startStop;
	private Button pauseResume;
	private Button centreMe;
	private Button matchHorizon;
	private CycleButton<LodPregen.Shape> shapeButton;
	/**
	 * Only reserves space in the footer layout; `extractRenderState` reads its Y position to place
	 * the headline, bar and two text lines.
	 */
	private SpacerElement readout;

	/** Height of the state readout in the footer. */
	private static final int READOUT_H = 44;

	/**
	 * Where Start, Pause and Done live: true (the default) puts them in the footer under the state
	 * readout; -Dgalnefen.pregen.footerRun=false puts Start and Pause in a Run row of the
	 * option list and leaves only Done in the footer.
	 */
	private static final boolean FOOTER_RUN =
			!"false".equals(System.getProperty("galnefen.pregen.footerRun"));

	/**
	 * The parent screen is passed on to the base class, which returns to it on close.
	 */
	public GalneFenPregenScreen(Screen parent) {
		super(parent, Component.literal("Rockstar Shaders: Pregenerate World"));
	}

	/** The game keeps running while a run is busy; only an idle page pauses it. */
	@Override
	public boolean isPauseScreen() {
		// Re-evaluated on each call, so the same open page stops pausing the game as soon as a run
		// becomes busy.
		return !LodPregen.get().busy();
	}

	/**
	 * Returns the fallback for an empty box, a lone minus sign or any text `Integer.parseInt`
	 * rejects, e.g. "" gives 0 when the centre responders call it.
	 */
	private static int parse(EditBox box, int fallback) {
		try {
			String s = box.getValue().trim();
			return s.isEmpty() || s.equals("-") ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Numeric only: typing rejects anything that is not a number instead of failing later. */
	private static void numeric(EditBox box, boolean signed, IntConsumer onChange) {
		// A one-element array lets the responder lambda remember the last accepted text between
		// calls.
		final String[] last = {box.getValue()};
		box.setResponder(text -> {
			// Signed boxes accept an optional minus and up to 7 digits; the radius accepts up to 4
			// digits, so typing a fifth digit into "1234" puts "1234" back.
			if (!text.matches(signed ? "-?\\d{0,7}" : "\\d{0,4}")) {
				box.setValue(last[0]);
				return;
			}
			last[0] = text;
			// An empty box or a lone minus is accepted while typing but not passed on, so clearing
			// a box leaves the stored value unchanged; at most 7 digits always fits in an int.
			if (!text.isEmpty() && !text.equals("-")) onChange.accept(Integer.parseInt(text));
		});
	}

	private StringWidget label(String text) {
		return new StringWidget(150, 20, Component.literal(text), font);
	}

	@Override
	protected void addOptions() {
		LodPregen pregen = LodPregen.get();
		// Called before any value is read from pregen to fill the widgets below.
		pregen.sync();
		// Default the centre to the player's chunk when none has been chosen yet.
		if (pregen.state() == LodPregen.State.IDLE && !pregen.centreChosen()) pregen.centreOnPlayer();

		if (FOOTER_RUN) addSeeThroughRow();

		list.addHeader(Component.literal("Area"));
		centreX = new FadingEditBox(font, 0, 0, 150, 20, Component.literal("Centre chunk X"));
		centreZ = new FadingEditBox(font, 0, 0, 150, 20, Component.literal("Centre chunk Z"));
		radius = new FadingEditBox(font, 0, 0, 150, 20, Component.literal("Radius in chunks"));
		// Length 8 leaves room for a minus and 7 digits, matching the signed pattern; the radius
		// limit of 4 matches the unsigned pattern.
		centreX.setMaxLength(8);
		centreZ.setMaxLength(8);
		radius.setMaxLength(4);
		centreX.setValue(Integer.toString(pregen.centreCx()));
		centreZ.setValue(Integer.toString(pregen.centreCz()));
		radius.setValue(Integer.toString(pregen.radiusChunks()));
		centreX.setHint(Component.literal("chunk X"));
		centreZ.setHint(Component.literal("chunk Z"));
		radius.setHint(Component.literal("chunks"));
		centreX.setTooltip(Tooltip.create(Component.literal("Centre of the area, in CHUNK coordinates (world X / 16).")));
		centreZ.setTooltip(Tooltip.create(Component.literal("Centre of the area, in CHUNK coordinates (world Z / 16).")));
		radius.setTooltip(Tooltip.create(Component.literal(
				"How far out to generate, in chunks. A square of radius r is (2r+1)^2 chunks: "
						+ "32 is 4,225 and 64 is 16,641. Capped at " + LodPregen.MAX_RADIUS + ".")));
		// Each centre box sends its new value together with the other box's current value, which
		// becomes 0 if that box holds no readable number.
		numeric(centreX, true, v -> LodPregen.get().setCentre(v, parse(centreZ, 0)));
		numeric(centreZ, true, v -> LodPregen.get().setCentre(parse(centreX, 0), v));
		numeric(radius, false, v -> LodPregen.get().setRadiusChunks(v));
		// Label and text box share one row.
		list.addSmall(label("Centre X (chunk)"), centreX);
		list.addSmall(label("Centre Z (chunk)"), centreZ);
		list.addSmall(label("Radius (chunks)"), radius);

		centreMe = Button.builder(Component.literal("Centre on me"), b -> {
			LodPregen.get().centreOnPlayer();
			// The boxes are rewritten from pregen after the move so they show the chunk that
			// pregen actually stored.
			centreX.setValue(Integer.toString(LodPregen.get().centreCx()));
			centreZ.setValue(Integer.toString(LodPregen.get().centreCz()));
		}).tooltip(Tooltip.create(Component.literal("Put the centre at the chunk you are standing in."))).size(150, 20).build();
		matchHorizon = Button.builder(
				Component.literal("Match horizon (" + GalneFenConfig.get().extendedDistanceChunks + ")"),
				b -> {
					LodPregen.get().setRadiusChunks(GalneFenConfig.get().extendedDistanceChunks);
					// The box shows the radius pregen holds after the setter runs, not the raw
					// config value.
					radius.setValue(Integer.toString(LodPregen.get().radiusChunks()));
				}).tooltip(Tooltip.create(Component.literal(
						"Set the radius to the Horizon distance, so the whole far field you can see from the centre is real ground.")))
				.size(150, 20).build();
		list.addSmall(centreMe, matchHorizon);

		// Shape and parallelism share one row.
		List<AbstractWidget> shapeRow = new ArrayList<>();
		// Starts on the shape pregen already holds, and each cycle writes the new shape straight
		// back to pregen.
		shapeButton = CycleButton.builder((LodPregen.Shape s) -> Component.literal(s.label), pregen.shape())
				.withValues(LodPregen.Shape.values())
				.withTooltip(s -> Tooltip.create(Component.literal(
						"Square fills the whole box, the shape of the horizon's outer edge; Circle stops at the "
								+ "radius, which is about 21% fewer chunks for the same reach straight ahead.")))
				.create(0, 0, 150, 20, Component.literal("Shape"),
						(b, v) -> LodPregen.get().setShape(v));
		shapeRow.add(shapeButton);
		// Parallelism is how many chunks are generated at once; it can be changed while a run is going.
		shapeRow.add(CycleButton.builder((Integer n) -> Component.literal(n + (n == 1 ? " (gentlest)" : "")), pregen.parallelism())
				.withValues(List.of(1, 2, 3, 4, 6, 8))
				.withTooltip(n -> Tooltip.create(Component.literal(
						"Chunks generated at once. More fills faster and competes with the chunks loading near you. "
								+ "While this page is closed it drops to one at a time until the world near you has loaded. "
								+ "This can be changed while it runs.")))
				.create(0, 0, 150, 20, Component.literal("At once"),
						(b, v) -> LodPregen.get().setParallelism(v)));
		list.addSmall(shapeRow);

		// Without `FOOTER_RUN`, Start and Pause are built here at width 150 in their own Run row
		// instead of in the footer.
		if (!FOOTER_RUN) {
			list.addHeader(Component.literal("Run"));
			List<AbstractWidget> row = new ArrayList<>();
			startStop = startStopButton(150);
			pauseResume = pauseResumeButton(150);
			row.add(startStop);
			row.add(pauseResume);
			list.addSmall(row);
		}
		// Sets the initial enabled state right away, so a busy run locks the area inputs from the
		// first frame.
		refreshButtons();
	}

	/** Start and Stop share one button: same spot, and the label says what it will DO. */
	private Button startStopButton(int width) {
		return Button.builder(Component.literal("Start"), b -> {
			LodPregen pregen = LodPregen.get();
			// One button does both jobs: a busy run is cancelled, any other state starts a run.
			if (pregen.busy()) pregen.cancel();
			else pregen.start();
			// Refreshes at once so the label flips without waiting for the next tick.
			refreshButtons();
		}).size(width, 20).build();
	}

	private Button pauseResumeButton(int width) {
		return Button.builder(Component.literal("Pause"), b -> {
			LodPregen pregen = LodPregen.get();
			// In any other state the click changes nothing but still refreshes the buttons.
			if (pregen.state() == LodPregen.State.RUNNING) pregen.pause();
			else if (pregen.state() == LodPregen.State.PAUSED) pregen.resume();
			refreshButtons();
		}).size(width, 20).build();
	}

	/* ====================================================================================
	 * Footer: state on top, the controls below.
	 * ==================================================================================== */

	@Override
	protected void addFooter() {
		// 80 fits the readout (44), the column spacing (4) and a 20-high button row, 68 in all.
		layout.setFooterHeight(80);
		LinearLayout col = LinearLayout.vertical().spacing(4);
		// Width 308 matches `barW` in `extractRenderState`, so the bar fills the reserved space
		// exactly.
		readout = col.addChild(new SpacerElement(308, READOUT_H));
		// With FOOTER_RUN the footer carries Start, Pause and Done; otherwise only a wider Done.
		if (FOOTER_RUN) {
			LinearLayout row = LinearLayout.horizontal().spacing(8);
			startStop = row.addChild(startStopButton(100));
			pauseResume = row.addChild(pauseResumeButton(100));
			row.addChild(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
					.width(100).build());
			col.addChild(row);
			refreshButtons();
		} else {
			col.addChild(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
					.width(200).build());
		}
		layout.addToFooter(col);
	}

	private void refreshButtons() {
		LodPregen pregen = LodPregen.get();
		// Start is only active when a singleplayer server exists.
		boolean connected = minecraft.getSingleplayerServer() != null;
		if (startStop != null) {
			// Label priority: Stop while busy, otherwise Continue for a restored run, otherwise
			// Start.
			startStop.setMessage(Component.literal(pregen.busy() ? "Stop" : (pregen.restored() ? "Continue" : "Start")));
			startStop.active = connected;
			startStop.setTooltip(Tooltip.create(Component.literal(
					!connected ? "Pregeneration needs a singleplayer world: open one, then come back here."
							: pregen.busy() ? "Stop the run. What it has generated stays saved; Start on the same area continues it."
									: "Generate the area now and save it into this world.")));
		}
		if (pauseResume != null) {
			pauseResume.setMessage(Component.literal(pregen.state() == LodPregen.State.PAUSED ? "Resume" : "Pause"));
			pauseResume.active = pregen.busy();
		}
		// Centre, radius, shape and the two helper buttons lock while busy; parallelism stays live
		// because its button is never stored here.
		boolean editable = !pregen.busy();
		if (centreX != null) centreX.setEditable(editable);
		if (centreZ != null) centreZ.setEditable(editable);
		if (radius != null) radius.setEditable(editable);
		if (shapeButton != null) shapeButton.active = editable;
		// Centre on me also needs a player to read the chunk from.
		if (centreMe != null) centreMe.active = editable && minecraft.player != null;
		if (matchHorizon != null) matchHorizon.active = editable;
	}

	@Override
	public void tick() {
		super.tick();
		// Polling each tick keeps the labels in step with state changes that happen outside this
		// screen.
		refreshButtons();
	}

	/** The dimension suffix for the readout, or empty when there is none. */
	private static String where(LodPregen pregen) {
		// The player's current dimension while planning, otherwise the dimension of the run.
		ResourceKey<Level> dim =
				(pregen.busy() || pregen.state() == LodPregen.State.DONE)
						? pregen.dimension()
						: (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.dimension() : null);
		// Reached when no run is busy or done and no level is loaded.
		if (dim == null) return "";
		if (dim == Level.OVERWORLD) return " in the Overworld";
		if (dim == Level.NETHER) return " in the Nether (the far field does not draw it)";
		if (dim == Level.END) return " in the End";
		// Any other dimension is named by the path part of its identifier only.
		return " in " + dim.identifier().getPath();
	}

	/** Draws the state box into the space the readout spacer reserves in the footer. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		super.extractRenderState(g, mx, my, dt);
		// Nothing to place until `addFooter` has made the spacer.
		if (readout == null) return;
		LodPregen pregen = LodPregen.get();
		// While busy or done the run's own total is shown; otherwise the total for the planned
		// area.
		int total = (pregen.busy() || pregen.state() == LodPregen.State.DONE)
				? pregen.totalChunks() : pregen.plannedChunks();
		int done = pregen.doneChunks();
		int failed = pregen.failedChunks();
		int existing = pregen.existingChunks();

		int barW = 308;
		int x0 = width / 2 - barW / 2;
		int y = readout.getY();
		String headline = switch (pregen.state()) {
			case IDLE -> total + " chunks planned" + where(pregen)
					+ (pregen.restored() ? " (unfinished run restored)" : "");
			case RUNNING -> done + " / " + total + " chunks" + where(pregen)
					+ (pregen.throttled() ? ", waiting for the world near you" : "");
			case PAUSED -> "Paused at " + done + " / " + total + " chunks";
			case DONE -> "Done: " + done + " chunks"
					+ (existing > 0 ? " (" + existing + " were already there)" : "");
			case FAILED -> "Failed: " + pregen.error();
		};
		// Failed chunks count as progress. For example, 400 done plus 20 failed of 4225 gives
		// 42000 / 4225 = 9.94, truncated to 9%; a zero total gives 0.
		int pct = total > 0 ? (int) (100.0 * (done + failed) / total) : 0;
		centred(g, headline + (pregen.busy() ? "  (" + pct + "%)" : ""), y, 0xFFFFFFFF);

		int barY = y + 11;
		// The dark track is always drawn, 8 pixels high, 11 below the headline.
		g.fill(x0, barY, x0 + barW, barY + 8, 0xFF202020);
		if (total > 0 && pregen.state() != LodPregen.State.IDLE) {
			// The ratio is capped at 1.0 so the fill never passes the track; 420 of 4225 gives 308
			// × 0.0994 = 30 pixels.
			int fill = (int) (barW * Math.min(1.0, (double) (done + failed) / total));
			g.fill(x0, barY, x0 + fill, barY + 8,
					pregen.state() == LodPregen.State.DONE ? 0xFF3FA34D : 0xFF3F6FA3);
		}
		g.outline(x0, barY, barW, 8, 0xFF000000);

		// Rate and time left show as "--" in every state but RUNNING.
		String speed = pregen.state() == LodPregen.State.RUNNING
				? String.format("%.1f chunks/s", pregen.chunksPerSecond()) : "--";
		String eta = pregen.state() == LodPregen.State.RUNNING ? LodPregen.duration(pregen.etaSeconds()) : "--";
		// The elapsed time is given in whole seconds, and the failed count is appended only when
		// it is above zero.
		centred(g, "rate " + speed + "   left " + eta + "   elapsed "
				+ LodPregen.duration(pregen.elapsedMs() / 1000L) + (failed > 0 ? "   failed " + failed : ""),
				y + 22, 0xFFD8D8D8);
		// What is on disk now, and what this run will add.
		centred(g, "world on disk: " + LodPregen.bytes(LodPregen.saveBytes())
						+ (pregen.state() == LodPregen.State.IDLE && total > 0
						// Rough estimate of 24 KB per generated chunk.
						? "   this run adds up to " + LodPregen.bytes(total * 24L * 1024L) : ""),
				y + 33, 0xFFC0C0C0);
	}

	private void centred(GuiGraphicsExtractor g, String s, int y, int color) {
		// Centres by subtracting half the text width from the screen middle, and draws with a
		// shadow.
		g.text(font, s, width / 2 - font.width(s) / 2, y, color, true);
	}
}

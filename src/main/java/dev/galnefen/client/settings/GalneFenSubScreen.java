package dev.galnefen.client.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Base for the Rockstar Shaders settings pages: a See-through mode that fades the page so the world
 * behind it shows, a held Hide GUI key that hides the page completely, and footers whose Done
 * applies pending changes before closing.
 */
public abstract class GalneFenSubScreen extends OptionsSubScreen {

	protected GalneFenSubScreen(Screen parent, Component title) {
		super(parent, Minecraft.getInstance().options, title);
	}

	@Override
	protected void init() {
		// Run the settings self-check once before the first page is built.
		SettingsAccess.selfCheckOnce();
		super.init();
	}

	/**
	 * Whether See-through is on. The system property, when set, overrides the saved config;
	 * otherwise the config decides.
	 */
	protected static boolean seeThrough() {
		String p = System.getProperty("galnefen.settings.seeThrough");
		// Any property value other than "true" (any case) reads as false.
		return p != null ? Boolean.parseBoolean(p) : GalneFenConfig.get().settingsSeeThrough;
	}

	/** Is the fade on right now: one of these pages open, in a world, See-through on and not peeking. */
	public static boolean seeThroughActive() {
		Minecraft mc = Minecraft.getInstance();
		return seeThrough() && mc.level != null && mc.gui != null
				&& mc.gui.screen() instanceof GalneFenSubScreen s && !s.peeking;
	}

	/** The See-through toggle button; pairs with {@link #seeThroughActive()}. */
	protected AbstractWidget seeThroughButton() {
		return Button.builder(seeThroughLabel(), b -> {
			GalneFenConfig c = GalneFenConfig.get();
			// This flips and saves the config, but while the system property is set, seeThrough()
			// still follows the property and the label stays the same.
			c.settingsSeeThrough = !c.settingsSeeThrough;
			c.save();
			b.setMessage(seeThroughLabel());
			SettingsAccess.pageDirty = true;
		}).tooltip(Tooltip.create(Component.literal(
				"Fade this menu down so you can see the world while you tune it; changes then show "
						+ "on their own a moment after you let go. "
						+ "Hold the Hide GUI key (F1, fn+F1 on a Mac keyboard) on any of these pages to "
						+ "hide the menu completely.")))
				.size(150, 20).build();
	}

	/** The options header row: See-through first, then every Menu-category setting. */
	protected void addSeeThroughRow() {
		List<AbstractWidget> row = new ArrayList<>();
		row.add(seeThroughButton());
		for (Setting s : GalneFenSettings.in(Setting.Category.MENU)) {
			row.add(SettingWidgets.of(s));
		}
		list.addSmall(row);
	}

	private static Component seeThroughLabel() {
		return Component.literal("See-through: " + (seeThrough() ? "ON" : "OFF"));
	}

	@Override
	protected void addFooter() {
		LinearLayout row = layout.addToFooter(LinearLayout.horizontal().spacing(8));
		row.addChild(applyButton());
		row.addChild(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).width(120).build());
	}

	/** Applies the pending changes on demand without leaving the page. */
	protected Button applyButton() {
		return Button.builder(Component.literal("Apply"), b -> SettingsAccess.applyPending())
				.tooltip(Tooltip.create(Component.literal(
						"Apply the changes now and stay on this page. Done applies them too.")))
				.width(100).build();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
		// The normal background is drawn unless the page is peeking, or See-through is on inside a
		// world.
		if (!peeking && (!seeThrough() || Minecraft.getInstance().level == null)) {
			super.extractBackground(g, mx, my, dt);
			return;
		}
		// See-through or peeking: no background so the world shows, but subtitles are still drawn.
		Minecraft.getInstance().gui.hud.extractDeferredSubtitles();
	}

	/**
	 * While peeking nothing is drawn. With See-through on in a world, every widget is drawn at the
	 * configured settings opacity (clamped to 0.15..1) and restored to full afterwards.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		if (peeking) {
			// Hide GUI held: the page vanishes and the world shows.
			return;
		}
		float a = seeThrough() && Minecraft.getInstance().level != null
				? Math.max(0.15F, Math.min(1F, GalneFenConfig.get().settingsOpacity)) : 1F;
		if (a < 1F) setWidgetAlpha(a);
		super.extractRenderState(g, mx, my, dt);
		// Restored after drawing, so the widgets do not stay faded once See-through is turned off.
		if (a < 1F) setWidgetAlpha(1F);
	}

	/** Set alpha on every widget of this page and on the widgets inside each list row. */
	private void setWidgetAlpha(float a) {
		for (GuiEventListener c : children()) alphaOf(c, a);
		if (list != null) {
			// Widgets inside list rows are not children of the screen itself, so each row
			// container is walked as well.
			for (Object row : list.children()) {
				if (row instanceof ContainerEventHandler h) {
					for (GuiEventListener c : h.children()) alphaOf(c, a);
				}
			}
		}
	}

	private static void alphaOf(Object o, float a) {
		if (o instanceof AbstractWidget w) w.setAlpha(a);
	}

	/**
	 * A text box that fades with the page: the text colours carry the widget alpha, and below full
	 * alpha the field sprite is drawn tinted by it. While that draw runs, {@code isBordered} reports
	 * false so the base class does not paint the opaque sprite over it.
	 */
	static final class FadingEditBox extends EditBox {
		FadingEditBox(Font font, int x, int y, int w, int h, Component msg) {
			super(font, x, y, w, h, msg);
		}

		/**
		 * This reports false only during the nested base draw below, so the tinted sprite is not
		 * covered by the base class's opaque one.
		 */
		@Override public boolean isBordered() { return !spriteDrawn && super.isBordered(); }

		// The text_field sprites the base class draws.
		private static final int TEXT = 0xFFE0E0E0;
		private static final int TEXT_UNEDITABLE = 0xFF707070;
		private static final Identifier FIELD =
				Identifier.withDefaultNamespace("widget/text_field");
		private static final Identifier FIELD_FOCUSED =
				Identifier.withDefaultNamespace("widget/text_field_highlighted");

		private boolean spriteDrawn;

		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
			// The alpha goes into the top byte: 0.5 gives round(127.5) = 128, so 0x80 << 24 and a
			// text colour of 0x80E0E0E0.
			float a = Math.max(0F, Math.min(1F, this.alpha));
			int ai = Math.round(a * 255F) << 24;
			// The text colours carry the fade too.
			setTextColor(0xE0E0E0 | ai);
			setTextColorUneditable(0x707070 | ai);
			// At full alpha or without a border, the base class draws everything itself.
			if (a >= 1F || !super.isBordered()) {
				super.extractWidgetRenderState(g, mx, my, dt);
				return;
			}
			g.blitSprite(RenderPipelines.GUI_TEXTURED,
					isFocused() ? FIELD_FOCUSED : FIELD, getX(), getY(), getWidth(), getHeight(),
					ARGB.white(a));
			spriteDrawn = true;
			// The finally block resets the flag even if the base draw throws. Otherwise the box
			// would stay borderless.
			try {
				super.extractWidgetRenderState(g, mx, my, dt);
			} finally {
				spriteDrawn = false;
			}
		}
	}

	/** Held state of the Hide GUI key. */
	private boolean peeking;
	/** Did OUR press hide the HUD, i.e. ours to restore on release? */
	private boolean hudHiddenByPeek;

	/** The game's Hide GUI key binding. */
	private boolean isPeekKey(KeyEvent e) {
		// Going through the key binding means a rebound Hide GUI key still works here.
		return minecraft.options.keyToggleGui.matches(e);
	}

	@Override
	public boolean keyPressed(KeyEvent e) {
		if (isPeekKey(e)) {
			startPeek();
			return true;
		}
		return super.keyPressed(e);
	}

	@Override
	public boolean keyReleased(KeyEvent e) {
		if (isPeekKey(e)) {
			endPeek();
			return true;
		}
		return super.keyReleased(e);
	}

	private void startPeek() {
		// Held keys repeat their press, so repeats must not re-apply or toggle the HUD again.
		if (peeking) return;
		peeking = true;
		// Pending edits show while the page is hidden.
		if (PEEK_APPLIES && SettingsAccess.pending()) SettingsAccess.applyPending();
		// Hide the HUD as well, and remember that we did so the release restores it.
		if (!minecraft.gui.hud.isHidden()) {
			minecraft.gui.hud.toggle();
			hudHiddenByPeek = true;
		}
	}

	private void endPeek() {
		if (!peeking) return;
		peeking = false;
		// The check is repeated in case the HUD was shown some other way while the key was held;
		// toggling then would hide it.
		if (hudHiddenByPeek && minecraft.gui.hud.isHidden()) minecraft.gui.hud.toggle();
		hudHiddenByPeek = false;
	}

	// While peeking, only the key above answers: no clicks, no drags, no stray widget activation.
	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean b) {
		// Returning true consumes the event, so nothing underneath reacts while the page is
		// hidden.
		return peeking || super.mouseClicked(e, b);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent e) {
		return peeking || super.mouseReleased(e);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		return peeking || super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		return peeking || super.mouseScrolled(mx, my, sx, sy);
	}

	@Override
	public void tick() {
		super.tick();
		// Apply while adjusting in See-through: once the changes have been quiet for a moment, not
		// while the left mouse button is held (a slider drag), and by default not while a text box
		// is taking input.
		if (seeThroughActive() && SettingsAccess.pending()
				&& !minecraft.mouseHandler.isLeftPressed()
				&& System.nanoTime() - SettingsAccess.lastChangeNs() > LIVE_APPLY_QUIET_MS * 1_000_000L
				&& !(LIVE_APPLY_WAITS_FOR_TYPING && typing())) {
			SettingsAccess.applyPending();
		}
	}

	/** Quiet time after the last change before a See-through page applies it. */
	private static final long LIVE_APPLY_QUIET_MS = 300L;

	/** Walk this page's focus chain (at most 8 deep) looking for a text box that takes input. */
	private boolean typing() {
		var f = this.getFocused();
		// The guard caps the walk at 8 levels even if the focus chain were cyclic.
		for (int guard = 0; guard < 8 && f != null; guard++) {
			// The first text box found decides; its parents are not checked further.
			if (f instanceof EditBox eb) return eb.canConsumeInput();
			f = (f instanceof ContainerEventHandler h)
					? h.getFocused() : null;
		}
		return false;
	}

	/** -Dgalnefen.settings.liveApplyWaitsForTyping=false applies even while a text box takes input. */
	private static final boolean LIVE_APPLY_WAITS_FOR_TYPING =
			!"false".equals(System.getProperty("galnefen.settings.liveApplyWaitsForTyping"));

	/** Whether pressing Hide GUI applies pending edits; -Dgalnefen.settings.peekApplies=false turns it off. */
	private static final boolean PEEK_APPLIES =
			!"false".equals(System.getProperty("galnefen.settings.peekApplies"));

	@Override
	public void removed() {
		// If the page closes while the key is held, the HUD that the peek hid is still restored.
		endPeek();
		super.removed();
	}

	@Override
	protected void rebuildWidgets() {
		// The layout's old children are cleared before the base rebuild adds the new ones, so they
		// do not pile up.
		layout.removeChildren();
		super.rebuildWidgets();
	}

	@Override
	public void onClose() {
		// Every close path through onClose applies pending changes first, not just the Done
		// button.
		SettingsAccess.applyPending();
		super.onClose();
	}
}

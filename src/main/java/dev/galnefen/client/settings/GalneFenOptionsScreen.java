/*
 * Builds the pack's main settings menu and keeps its header status line current. addOptions fills
 * the scrolling list with link buttons, the vanilla view-distance sliders, general toggles, page
 * buttons that open category sub-screens, a pregeneration entry, an About row and a ray-tracing
 * status row. addTitle puts the title and an initially empty status widget in the header, then
 * fills it through refreshStatus. tick calls refreshStatus on every tick and rebuilds the whole
 * list when SettingsAccess.pageDirty is set. The footer's reset button also rebuilds, so the list
 * shows the reset values.
 */
package dev.galnefen.client.settings;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.rt.RtSystem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GalneFenOptionsScreen extends GalneFenSubScreen {
    /**
     * Read once at class load. Any value other than the exact string "false", including an unset
     * property, turns this on, so the ray-tracing row is plain text by default. With "false" the
     * row becomes a button whose press does nothing.
     */
    private static final boolean RT_ROW_TEXT =
            !"false".equals(System.getProperty("galnefen.settings.rtRowText"));
    /**
     * Defaults on in the same way. When it is off, refreshStatus never shows the recorded
     * off-reason and falls back to the generic not-rendering text.
     */
    private static final boolean FAILURE_STATUS =
            !"false".equals(System.getProperty("galnefen.failureNotice"));
    private static final String SITE = "https://shaderpack.example";
    private static final String GITHUB = "https://github.com/example-dev/GalneFen";
    private static final String MODRINTH = "https://modrinth.com/mod/galnefen";

    /**
     * Stays null until addTitle runs, which is why refreshStatus starts with a null check.
     */
    private StringWidget status;

    public GalneFenOptionsScreen(Screen parent) {
        super(parent, Component.literal("Rockstar Shaders"));
    }

    /**
     * A press opens the link-confirmation screen with this screen as its parent. A
     * RuntimeException, such as URI.create rejecting a malformed url, is swallowed, so the press
     * does nothing. The width of 150 lets two of these share an addSmall row, while addBig rows
     * are 310 wide.
     */
    private net.minecraft.client.gui.components.Button linkButton(String label, String url, String tooltip) {
        return net.minecraft.client.gui.components.Button.builder(Component.literal(label),
                        b -> { try { ConfirmLinkScreen.confirmLinkNow(this, URI.create(url), true); }
                            catch (RuntimeException ignored) { } })
                .tooltip(Tooltip.create(Component.literal(tooltip)))
                .size(150, 20).build();
    }

    @Override
    protected void addOptions() {
        // The label drops the scheme prefix from the site address, so only the host is shown.
        list.addBig(net.minecraft.client.gui.components.Button.builder(
                        Component.literal("▶  " + SITE.replace("https://", "")),
                        button -> { try { ConfirmLinkScreen.confirmLinkNow(this, URI.create(SITE), true); }
                            catch (RuntimeException ignored) { } })
                .tooltip(Tooltip.create(Component.literal(SITE
                        + "\nDocumentation, releases and the changelog.")))
                .size(310, 20).build());
        list.addBig(net.minecraft.client.gui.components.Button.builder(
                        Component.literal("▶  Help and support: report a problem on GitHub"),
                        button -> { try { ConfirmLinkScreen.confirmLinkNow(this,
                                URI.create(GITHUB + "/issues"), true); }
                            catch (RuntimeException ignored) { } })
                .tooltip(Tooltip.create(Component.literal(
                        "Rockstar Shaders Rendering Engine, release 1.0"
                                + ".\n" + GITHUB + "/issues"
                                + "\nPlease include logs/latest.log from your .minecraft folder, "
                                + "your Mac's chip, and a screenshot if you can.")))
                .size(310, 20).build());
        addSeeThroughRow();

        list.addHeader(Component.literal("View"));
        List<AbstractWidget> rvSim = new ArrayList<>();
        // These sliders come from the game's own options object, so they change the same values as
        // the vanilla video settings.
        rvSim.add(minecraft.options.renderDistance().createButton(minecraft.options));
        rvSim.add(minecraft.options.simulationDistance().createButton(minecraft.options));
        list.addSmall(rvSim);
        List<AbstractWidget> distanceRow = new ArrayList<>();
        for (Setting setting : GalneFenSettings.in(Setting.Category.DISTANCE)) {
            distanceRow.add(SettingWidgets.of(setting));
        }
        // The row is added only if the DISTANCE category has at least one setting, so an empty row
        // never appears.
        if (!distanceRow.isEmpty()) list.addSmall(distanceRow);

        list.addHeader(Component.literal("General"));
        List<AbstractWidget> generalRow = new ArrayList<>();
        for (Setting setting : GalneFenSettings.in(Setting.Category.GENERAL)) {
            generalRow.add(SettingWidgets.of(setting));
        }
        // Only the showFps and showPasses keys are lifted into this row. The Performance category
        // still gets its own page button below, so they stay on that page as well.
        for (Setting setting : GalneFenSettings.in(Setting.Category.PERFORMANCE)) {
            if (setting.key().equals("showFps") || setting.key().equals("showPasses")) {
                generalRow.add(SettingWidgets.of(setting));
            }
        }
        list.addSmall(generalRow);

        list.addHeader(Component.literal("Settings"));
        List<AbstractWidget> pages = new ArrayList<>();
        // GENERAL is left out because it is shown inline above, MENU gets no page, and ADVANCED
        // gets its own screen after the loop. The tooltip count is fixed when the list is built: 1
        // gives "1 setting" and 3 gives "3 settings".
        for (Setting.Category category : Setting.Category.values()) {
            if (category == Setting.Category.GENERAL
                    || category == Setting.Category.ADVANCED
                    || category == Setting.Category.MENU) continue;
            int count = GalneFenSettings.in(category).size();
            pages.add(net.minecraft.client.gui.components.Button.builder(
                            Component.literal(category.title + "..."),
                            button -> minecraft.gui.setScreen(new GalneFenCategoryScreen(this, category)))
                    .tooltip(Tooltip.create(Component.literal(count + " setting" + (count == 1 ? "" : "s"))))
                    .size(150, 20).build());
        }
        // Added after the loop, so Advanced is always the last page button.
        pages.add(net.minecraft.client.gui.components.Button.builder(
                        Component.literal(Setting.Category.ADVANCED.title + "..."),
                        button -> minecraft.gui.setScreen(new GalneFenAdvancedScreen(this)))
                .tooltip(Tooltip.create(Component.literal("Every shader constant the pack exposes, "
                        + "by key, with its default. The sliders above are the curated subset of these.")))
                .size(150, 20).build());
        list.addSmall(pages);

        list.addHeader(Component.literal("World"));
        list.addBig(net.minecraft.client.gui.components.Button.builder(
                        Component.literal("Pregenerate world..."),
                        button -> minecraft.gui.setScreen(new GalneFenPregenScreen(this)))
                .tooltip(Tooltip.create(Component.literal("Minecraft only generates the world out to "
                        + "your render distance. Generate horizon fills the far field while you play; "
                        + "this generates a whole area now and saves it.")))

                .size(310, 20).build());

        list.addHeader(Component.literal("About"));
        List<AbstractWidget> about = new ArrayList<>();
        about.add(linkButton("▶  GitHub", GITHUB, GITHUB
                + "\nReleases, issues and support."));
        about.add(linkButton("▶  Modrinth", MODRINTH,
                MODRINTH + "\nDownloads and updates. Rockstar Shaders is free."));
        list.addSmall(about);

        String ray = RtSystem.status();
        // A recorded shadow failure replaces the general ray-tracing status text for this row.
        String stopped = RtShadow.failureReason();
        if (stopped != null) {
            ray = "stopped this session (" + stopped + "); Apply retries";
        }
        // Only the label is shortened. A 75-character status keeps its first 60 characters plus
        // "...", while the tooltip still holds the full text.
        String label = "Ray tracing: " + (ray.length() > 60 ? ray.substring(0, 60) + "..." : ray);
        if (RT_ROW_TEXT) {
            // Uses the full 310 width so it occupies a row by itself, like the addBig buttons.
            StringWidget rt = new StringWidget(310, 20, Component.literal(label), font);
            rt.setTooltip(Tooltip.create(Component.literal(ray
                    + "\nConfig file: " + GalneFenConfig.path())));
            list.addBig(rt);
        } else {
            list.addBig(net.minecraft.client.gui.components.Button
                    .builder(Component.literal(label), b -> { })
                    .tooltip(Tooltip.create(Component.literal(ray
                            + "\nConfig file: " + GalneFenConfig.path())))
                    .size(310, 20).build());
        }
    }

    @Override
    protected void addFooter() {
        // The footer holds Reset, Apply and Done, laid out left to right with 8 pixels between
        // them.
        var row = layout.addToFooter(LinearLayout.horizontal().spacing(8));
        row.addChild(net.minecraft.client.gui.components.Button.builder(
                        Component.literal("Reset to defaults"), button -> {
                            // The reset comes first and rebuildWidgets second, so the rebuilt
                            // widgets read the reset values.
                            SettingsAccess.resetEverything();
                            rebuildWidgets();
                        })
                .tooltip(Tooltip.create(Component.literal("Every setting back to the shipped value "
                        + "(the pack stays on). Restart-only switches that change take effect at "
                        + "the next launch.")))
                .width(120).build());
        row.addChild(applyButton());
        row.addChild(net.minecraft.client.gui.components.Button.builder(
                        Component.literal("Done"), button -> onClose())
                .width(100).build());
    }

    @Override
    protected void addTitle() {
        var bar = layout.addToHeader(LinearLayout.vertical().spacing(4));
        bar.defaultCellSetting().alignHorizontallyCenter();
        bar.addChild(new StringWidget(getTitle(), font));
        status = bar.addChild(new StringWidget(Component.empty(), font));
        // 36 pixels fits the two stacked header lines: the title and the status.
        layout.setHeaderHeight(36);
        // Must run after status is assigned, or the null check would leave the header blank until
        // the next tick.
        refreshStatus();
    }

    private void refreshStatus() {
        if (status == null) return;
        String text;
        // Checked in priority order. A pending restart outranks everything, then an inactive pack,
        // and only an active pack reports its pipeline generation.
        if (SettingsAccess.restartNeeded()) {
            text = "A restart-only setting changed: it applies at the next launch.";
        } else if (!GalneFenClient.isActive()) {
            String reason = GalneFenClient.offReason();
            // A pack switched off in the config is reported as such even when an off-reason is
            // recorded. A reason of "starting" is not shown as a failure.
            if (!GalneFenConfig.get().enabled) {
                text = "The pack is switched off; vanilla is on screen.";
            } else if (FAILURE_STATUS && reason != null && !reason.equals("starting")) {
                // Show the recorded reason, shortened to fit the header.
                text = "Not rendering: " + (reason.length() > 70 ? reason.substring(0, 67) + "..." : reason)
                        + ". Vanilla is on screen.";
            } else {
                // Reached when the status flag is off, no reason is recorded, or the reason is
                // "starting".
                text = "The pack is not rendering (see the log); vanilla is on screen.";
            }
        } else {
            // The generation number is re-read on every tick, so the header follows pipeline
            // rebuilds while the screen is open.
            text = "Rendering with Rockstar Shaders, pipeline generation "
                    + GalneFenPipelines.generation() + ".";
        }
        status.setMessage(Component.literal(text));
    }

    @Override
    public void tick() {
        super.tick();
        refreshStatus();
        // The flag is cleared before rebuilding. If the rebuild sets it again, it stays set and
        // causes one more rebuild on the next tick instead of being lost.
        if (SettingsAccess.pageDirty) {
            SettingsAccess.pageDirty = false;
            rebuildWidgets();
        }
    }
}

package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.settings.GalneFenOptionsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects the Rockstar Shaders entry point into Video Settings: an inline
 * {@link net.minecraft.client.gui.components.OptionsList#addBig} button at the head of the list,
 * with vanilla's own tooltips, everything else untouched.
 */
@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin extends OptionsSubScreen {

    /** @param ignored internal */
    protected VideoSettingsScreenMixin(final Screen ignored, final Options options, final Component title) {
        // Never called at runtime; it exists only so the mixin class compiles against
        // OptionsSubScreen.
        super(ignored, options, title);
    }

    /**
     * Puts the entry point first in the options list.
     *
     * @param ci the callback
     */
    @Inject(method = "addOptions", at = @At("HEAD"), require = 0)
    private void galnefen$addShadersButton(final CallbackInfo ci) {
        final Screen self = (Screen) (Object) this;
        // Injected at HEAD of addOptions, so this row is added before any vanilla option and sits
        // first in the list.
        list.addBig(Button.builder(Component.literal("Rockstar Shaders..."),
                b -> Minecraft.getInstance().gui.setScreen(new GalneFenOptionsScreen(self)))
                .tooltip(Tooltip.create(Component.literal(
                        "Rockstar Shaders settings: quality, view distance and the extended horizon, sky, water, lighting, the overlays, and every tune.")))
                .size(310, 20)
                .build());
    }

    /**
     * Greys out the vanilla options the engine overrides while it renders the world (improved
     * transparency, entity shadows, chunk fade-in), with a tooltip saying why.
     *
     * @param ci the callback
     */
    @Inject(method = "addOptions", at = @At("TAIL"), require = 0)
    private void galnefen$greyOverridden(final CallbackInfo ci) {
        // Only while the engine is active; -Dgalnefen.greyVanillaOptions=false turns it off.
        if ("false".equals(System.getProperty("galnefen.greyVanillaOptions")) || !GalneFenClient.isActive()) {
            // Options stay live when the property is exactly "false" or the engine is inactive
            // when the screen is built.
            return;
        }
        // Runs at TAIL because findOption can only locate widgets that vanilla has already added.
        grey(options.improvedTransparency(), "Drawn by Rockstar Shaders, which has its own translucency pass.");
        grey(options.entityShadows(), "Drawn by Rockstar Shaders: see Rockstar Shaders > Lighting & Shadows.");
        grey(options.chunkSectionFadeInTime(), "Not used while Rockstar Shaders renders the world.");
    }

    /**
     * Greys one option's widget, if the list has one for it.
     *
     * @param option the OptionInstance whose widget is greyed
     * @param why    the tooltip line that explains why
     */
    private void grey(final OptionInstance<?> option, final String why) {
        try {
            // A null result means this option has no row in the list, so nothing is greyed.
            final AbstractWidget w = list.findOption(option);
            if (w == null) {
                return;
            }
            // The tooltip replaces vanilla's own for this row only while it is greyed.
            w.active = false;
            w.setTooltip(Tooltip.create(Component.literal(why)));
        } catch (RuntimeException ignored) {
            // Leave the row live if it can't be found.
        }
    }
}

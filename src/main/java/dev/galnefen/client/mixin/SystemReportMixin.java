package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;

import net.minecraft.CrashReportDetail;
import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts the engine's pack state in the crash report's system block.
 *
 * <p>{@code -Dgalnefen.crashReport=false} leaves the detail out. Any failure while building
 * the line is reported in its place rather than thrown out of the report.
 */
@Mixin(SystemReport.class)
public abstract class SystemReportMixin {

    /**
     * Shadows the report's own setDetail, so the detail appears under the same key format as
     * vanilla entries.
     */
    @Shadow
    public abstract void setDetail(String key, CrashReportDetail<Object> value);

    /**
     * @param ci the callback for the constructor tail
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void galnefen$packState(CallbackInfo ci) {
        // Only the exact string "false" disables the detail; any other value or no property keeps
        // it.
        if ("false".equals(System.getProperty("galnefen.crashReport"))) {
            return;
        }
        // The supplier runs when the report is written, so the state reflects that moment, not
        // construction time.
        setDetail("Rockstar Shaders", () -> {
            try {
                return GalneFenClient.reportLine();
            } catch (Throwable t) {
                return "state unavailable (" + t + ")";
            }
        });
    }
}

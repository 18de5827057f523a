package dev.galnefen.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.NacreRenderer;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Optionally elides {@code VulkanCommandEncoder}'s {@code memoryBarrier} calls after render passes
 * and transfer operations.
 *
 * <p>The elision is gated on the detected driver: only on MoltenVK with push descriptors is the
 * barrier left to Metal's hazard tracking; everywhere else it is kept.
 * {@code -Dgalnefen.passBarrier=keep} always keeps it, and
 * {@code -Dgalnefen.transferBarrier=keep} keeps the transfer barriers only.
 */
@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class VulkanPassBarrierMixin {

    /** True when the user forced the barrier kept. */
    @Unique
    private static final boolean FORCE_KEEP =
            "keep".equals(System.getProperty("galnefen.passBarrier"));

    /**
     * 0 = not yet decided; 1 = elide ({@code memoryBarrier} skipped); 2 = keep (call through).
     * Decided once on first use.
     */
    @Unique
    private static int galnefen$decision;

    /** The real {@code memoryBarrier}. */
    @Shadow(remap = false)
    private void memoryBarrier(final MemoryStack stack) {}

    /**
     * Replaces the post-pass {@code memoryBarrier} call site; elides the call when decided so,
     * forwards it otherwise. With {@code require = 0} a missing target leaves the barrier in place.
     *
     * @param encoder ignored
     * @param stack   forwarded to the real barrier
     */
    @Redirect(
        method = "submitRenderPass",
        remap = false,
        require = 0,
        at = @At(
            value = "INVOKE",
            remap = false,
            target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"
        )
    )
    private void galnefen$maybeBarrier(final VulkanCommandEncoder encoder, final MemoryStack stack) {
        // Decided lazily on first barrier because the device and its info are only available once
        // rendering starts.
        if (galnefen$decision == 0) {
            galnefen$decision = galnefen$decide();
        }
        // Any value other than 1 calls the real barrier, so an undecided or unexpected state keeps
        // it.
        if (galnefen$decision != 1) {
            memoryBarrier(stack);
        }
    }

    /**
     * Publishes the barrier decision to {@link NacreRenderer}.
     *
     * @param decision 1 = elided, 2 = kept
     */
    @Unique
    private static void galnefen$publish(final int decision) {
        // Written on every decide call; the decision is only computed once in practice, so one
        // write.
        NacreRenderer.passBarrierDecision = decision;
    }

    /**
     * {@code true} (default) = the transfer barriers follow the same decision as the pass barrier.
     * {@code -Dgalnefen.transferBarrier=keep} always keeps them.
     */
    @Unique
    private static final boolean SKIP_TRANSFER =
            !"keep".equals(System.getProperty("galnefen.transferBarrier"));

    /**
     * Replaces the {@code memoryBarrier} call sites of the buffer and texture upload, copy and clear
     * paths; elides them only when transfer skipping is allowed and the decision is to elide.
     */
    @Redirect(
        method = {
            "clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture",
            "writeToBuffer", "copyToBuffer", "writeToTexture",
            "copyBufferToTexture", "copyTextureToBuffer", "copyTextureToTexture"
        },
        remap = false,
        require = 0,
        at = @At(
            value = "INVOKE",
            remap = false,
            target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;memoryBarrier(Lorg/lwjgl/system/MemoryStack;)V"
        )
    )
    private void galnefen$maybeTransferBarrier(final VulkanCommandEncoder encoder, final MemoryStack stack) {
        // Shares the pass decision, so both barrier kinds are decided by the same single
        // detection.
        if (galnefen$decision == 0) {
            galnefen$decision = galnefen$decide();
        }
        // Transfer barriers are kept whenever the transfer property is "keep", regardless of the
        // pass decision.
        if (!SKIP_TRANSFER || galnefen$decision != 1) {
            memoryBarrier(stack);
        }
    }

    /**
     * Detects MoltenVK and decides. Never throws: any failure keeps the barrier.
     *
     * @return 1 = elide, 2 = keep
     */
    @Unique
    private static int galnefen$decide() {
        // Forced keep skips device detection entirely but still publishes 2.
        if (FORCE_KEEP) {
            galnefen$publish(2);
            return 2;
        }
        try {
            final DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            // Null driver info counts as not MoltenVK, which keeps the barrier.
            final boolean moltenVk = info.driverInfo() != null && info.driverInfo().contains("MoltenVK");
            // Push descriptors are detected by extension-name prefix.
            boolean pushDescriptors = false;
            // A prefix match accepts any extension name starting with the push descriptor name.
            for (final String e : info.underlyingExtensions()) {
                if (e.startsWith("VK_KHR_push_descriptor")) {
                    pushDescriptors = true;
                }
            }
            // Elide only on MoltenVK with push descriptors; any other driver keeps the barrier.
            final boolean elide = moltenVk && pushDescriptors;
            GalneFenClient.LOG.info(
                "render-pass barrier: {} (driver '{}', push descriptors {})",
                elide ? "left to Metal's hazard tracking" : "kept", info.driverInfo(), pushDescriptors
            );
            // Published before returning so the renderer sees the same value the redirects act on.
            galnefen$publish(elide ? 1 : 2);
            return elide ? 1 : 2;
        } catch (final RuntimeException e) {
            // Any runtime failure during detection keeps the barrier, so the decision is never
            // left at 0.
            galnefen$publish(2);
            return 2; // Can't tell what we're on: keep the barrier.
        }
    }
}

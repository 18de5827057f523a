/*
 * Brackets setSectionMesh and reset on each render section. At HEAD the shared atomic
 * MESH_GENERATION counter is incremented, and at RETURN the section's index is reported to
 * RtGeometry.sectionMeshChanged, so the counter moves before the mesh changes and the report
 * follows after.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.rt.RtGeometry;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bumps the mesh generation before a section's mesh is set or reset, and reports the changed section afterwards.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class RenderSectionMeshMixin {
    @Inject(method = "setSectionMesh", at = @At("HEAD"))
    private void galnefen$meshSet(CallbackInfoReturnable<?> cir) {
        // An exception thrown inside setSectionMesh skips the RETURN injection below, leaving this
        // increment without a matching report.
        RtGeometry.MESH_GENERATION.incrementAndGet();
    }

    @Inject(method = "setSectionMesh", at = @At("RETURN"))
    private void galnefen$meshSetDone(CallbackInfoReturnable<?> cir) {
        RtGeometry.sectionMeshChanged(((SectionRenderDispatcher.RenderSection) (Object) this).index);
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void galnefen$meshReset(CallbackInfo ci) {
        RtGeometry.MESH_GENERATION.incrementAndGet();
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void galnefen$meshResetDone(CallbackInfo ci) {
        RtGeometry.sectionMeshChanged(((SectionRenderDispatcher.RenderSection) (Object) this).index);
    }
}

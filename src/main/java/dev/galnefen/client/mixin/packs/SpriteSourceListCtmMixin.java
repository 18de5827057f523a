/*
 * After a sprite source list loads, adds the CTM source only to the block atlas, placing it after
 * all sources already in the list.
 */
package dev.galnefen.client.mixin.packs;

import dev.galnefen.client.packs.ctm.CtmSpriteSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Appends the CTM sprite source to the end of the block atlas's source list. */
@Mixin(SpriteSourceList.class)
public abstract class SpriteSourceListCtmMixin {

    @Shadow @Final @Mutable
    private List<SpriteSource> sources;

    @Inject(method = "load", at = @At("RETURN"))
    private static void galnefen$ctmTiles(ResourceManager rm, Identifier atlas, CallbackInfoReturnable<SpriteSourceList> cir) {
        // Other atlases keep their loaded list unchanged.
        if (!AtlasIds.BLOCKS.equals(atlas)) return;
        // The injection is static and has no this, so the returned SpriteSourceList is cast to the
        // mixin type to reach the shadowed field.
        final SpriteSourceListCtmMixin self = (SpriteSourceListCtmMixin) (Object) cir.getReturnValue();
        // Copying into a new ArrayList lets the append work even if the loaded list cannot be
        // modified.
        final List<SpriteSource> list = new ArrayList<>(self.sources);
        list.add(new CtmSpriteSource());
        self.sources = list;
    }

}

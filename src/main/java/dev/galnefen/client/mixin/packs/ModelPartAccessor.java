package dev.galnefen.client.mixin.packs;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw access to a model part's cube list and child map for per-instance model augmentation. */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {

    @Accessor("cubes")
    List<ModelPart.Cube> galnefen$cubes();

    /**
     * Mutable because the target field is final; the setter replaces the whole list.
     */
    @Mutable
    @Accessor("cubes")
    void galnefen$setCubes(List<ModelPart.Cube> cubes);

    @Accessor("children")
    Map<String, ModelPart> galnefen$children();

    /**
     * Mutable lets the final child map be swapped for another map instance.
     */
    @Mutable
    @Accessor("children")
    void galnefen$setChildren(Map<String, ModelPart> children);

}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.geom;

import java.util.Map;

/** The layer definitions of a resource load; each bake makes a fresh part tree. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots;

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots = roots;
    }

    public static EntityModelSet vanilla() {
        // Only three layers; the game has all.
        return new EntityModelSet(ModelLayers.createRoots());
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.bakeRoot();
    }
}

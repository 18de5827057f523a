// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** A model layer: a model and one of its layers ("main", "armor", ...). */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model over a part tree, posed from a render state of type S. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    /** Puts every part back in its initial pose, then poses the model for {@code state}. */
    public void setupAnim(S state) {
        for (ModelPart part : root.getAllParts()) part.resetPose();
    }
}

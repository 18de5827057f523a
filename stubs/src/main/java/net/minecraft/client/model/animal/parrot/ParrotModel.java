// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.animal.parrot;

/** The stand-in has no parrot model geometry; only its poses, which render states carry. */
public final class ParrotModel {
    private ParrotModel() {
    }

    public enum Pose {
        FLYING, STANDING, SITTING, PARTY, ON_SHOULDER
    }
}

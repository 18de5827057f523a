// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.input;

/** A mouse button at a point in GUI coordinates. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.input;

/** A key press or release: the key code, its scancode and the modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }
}

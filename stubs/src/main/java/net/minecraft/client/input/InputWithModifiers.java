// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int input();

    int modifiers();
}

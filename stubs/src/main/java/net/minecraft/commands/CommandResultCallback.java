// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.commands;

public interface CommandResultCallback {
    void onResult(boolean success, int result);
}

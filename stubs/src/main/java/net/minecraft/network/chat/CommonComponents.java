// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * Literal here; the game translates the key gui.done.
     */
    public static final Component GUI_DONE = Component.literal("Done");

    private CommonComponents() {
    }
}

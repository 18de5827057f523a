// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    boolean centreHorizontally;

    public LayoutSettings alignHorizontallyCenter() {
        centreHorizontally = true;
        return this;
    }
}

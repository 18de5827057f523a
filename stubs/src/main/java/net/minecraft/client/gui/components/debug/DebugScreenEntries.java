// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    public static final Identifier CHUNK_BORDERS = Identifier.withDefaultNamespace("chunk_borders");

    private DebugScreenEntries() {
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

// A chunk as the server sends it: a copy of its sections.
public class ClientboundLevelChunkPacketData {
    private final LevelChunkSection[] sections;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        LevelChunkSection[] from = chunk.getSections();
        sections = new LevelChunkSection[from.length];
        for (int i = 0; i < from.length; i++) sections[i] = from[i].copy();
    }

    public LevelChunkSection[] readSections() {
        LevelChunkSection[] out = new LevelChunkSection[sections.length];
        for (int i = 0; i < sections.length; i++) out[i] = sections[i].copy();
        return out;
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs;

/**
 * Only the client type exists here; the game also has SERVER_DATA, read from data.
 */
public enum PackType {
    CLIENT_RESOURCES("assets");

    public final String directory;

    PackType(String directory) {
        this.directory = directory;
    }
}

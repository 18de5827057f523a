// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

public enum PreferredGraphicsApi {
    DEFAULT, VULKAN
}

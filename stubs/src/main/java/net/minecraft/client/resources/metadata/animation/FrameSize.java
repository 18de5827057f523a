// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** What a block model sees of the world around it. */
public interface BlockAndTintGetter extends BlockGetter {
}

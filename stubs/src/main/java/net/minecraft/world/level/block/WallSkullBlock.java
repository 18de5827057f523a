// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block;

public class WallSkullBlock extends Block {
    public WallSkullBlock(Properties properties) { super(properties); }
}

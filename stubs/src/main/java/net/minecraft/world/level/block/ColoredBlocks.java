// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

// A block family with one block per dye colour (stained glass, stained glass panes).
public record ColoredBlocks(Block white, Block orange, Block magenta, Block lightBlue, Block yellow, Block lime,
        Block pink, Block gray, Block lightGray, Block cyan, Block purple, Block blue, Block brown, Block green,
        Block red, Block black) {

    static ColoredBlocks of(Function<DyeColor, Block> make) {
        Block[] b = new Block[16];
        for (DyeColor c : DyeColor.values()) b[c.ordinal()] = make.apply(c);
        return new ColoredBlocks(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }
}

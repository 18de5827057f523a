// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    public static final TagType<IntTag> TYPE = TagType.of(3, "INT", in -> new IntTag(in.readInt()));

    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {
    public static final TagType<LongTag> TYPE = TagType.of(4, "LONG", in -> new LongTag(in.readLong()));

    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
}

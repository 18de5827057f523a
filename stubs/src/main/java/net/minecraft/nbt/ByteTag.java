// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    public static final TagType<ByteTag> TYPE = TagType.of(1, "BYTE", in -> new ByteTag(in.readByte()));

    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteArrayTag(byte[] value) implements Tag {
    public static final TagType<ByteArrayTag> TYPE = TagType.of(7, "BYTE[]", in -> {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new ByteArrayTag(b);
    });

    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value.length); out.write(value); }
}

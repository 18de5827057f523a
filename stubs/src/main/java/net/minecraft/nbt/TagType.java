// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public record TagType<T extends Tag>(int id, String name, Reader<T> reader) {
    public interface Reader<T> { T read(DataInput in) throws IOException; }

    static final TagType<?>[] BY_ID = new TagType<?>[16];

    static <T extends Tag> TagType<T> of(int id, String name, Reader<T> reader) {
        TagType<T> t = new TagType<>(id, name, reader);
        BY_ID[id] = t;
        return t;
    }
}

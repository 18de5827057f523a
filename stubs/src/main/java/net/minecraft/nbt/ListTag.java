// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag implements Tag {
    public static final TagType<ListTag> TYPE = TagType.of(9, "LIST", in -> {
        ListTag list = new ListTag();
        for (int i = 0, n = in.readInt(); i < n; i++) list.add(NbtIo.readTag(in));
        return list;
    });

    private final List<Tag> items = new ArrayList<>();

    public void add(Tag tag) { items.add(tag); }
    public Tag get(int i) { return items.get(i); }
    public int size() { return items.size(); }
    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    @Override public TagType<?> getType() { return TYPE; }
    /**
     * Writes the count, then a type id before each item; NBT lists carry one element type id
     * before the count.
     */
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for (Tag t : items) NbtIo.writeTag(out, t);
    }
}

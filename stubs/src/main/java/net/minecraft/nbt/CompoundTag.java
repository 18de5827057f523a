// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
    public static final TagType<CompoundTag> TYPE = TagType.of(10, "COMPOUND", in -> {
        CompoundTag c = new CompoundTag();
        for (int i = 0, n = in.readInt(); i < n; i++) c.put(in.readUTF(), NbtIo.readTag(in));
        return c;
    });

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(String key, Tag tag) { tags.put(key, tag); }
    public void putString(String key, String v) { put(key, new StringTag(v)); }
    public void putByte(String key, byte v) { put(key, new ByteTag(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putInt(String key, int v) { put(key, new IntTag(v)); }
    public void putByteArray(String key, byte[] v) { put(key, new ByteArrayTag(v)); }
    public void putLong(String key, long v) { put(key, new LongTag(v)); }

    public Tag get(String key) { return tags.get(key); }
    public Map<String, Tag> entries() { return tags; }

    public String getStringOr(String key, String fallback) { return tags.get(key) instanceof StringTag s ? s.value() : fallback; }
    /**
     * Only this exact tag class counts here, whereas the game's number getters also convert other
     * numeric tags, such as an int tag read as a byte.
     */
    public byte getByteOr(String key, byte fallback) { return tags.get(key) instanceof ByteTag b ? b.value() : fallback; }
    public boolean getBooleanOr(String key, boolean fallback) { return tags.get(key) instanceof ByteTag b ? b.value() != 0 : fallback; }
    public int getIntOr(String key, int fallback) { return tags.get(key) instanceof IntTag i ? i.value() : fallback; }
    public long getLongOr(String key, long fallback) { return tags.get(key) instanceof LongTag l ? l.value() : fallback; }
    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag b ? Optional.of(b.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException {
        // An int count comes first and no end tag closes the entries, unlike the game, which ends
        // a compound with a zero byte.
        out.writeInt(tags.size());
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeUTF(e.getKey());
            NbtIo.writeTag(out, e.getValue());
        }
    }
}

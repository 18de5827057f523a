// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Gzipped tag files: a type id, then the payload.
public final class NbtIo {
    private NbtIo() {}

    static {
        // Load every tag type so BY_ID is filled before the first read.
        TagType<?>[] all = {ByteTag.TYPE, IntTag.TYPE, LongTag.TYPE, ByteArrayTag.TYPE, StringTag.TYPE, ListTag.TYPE, CompoundTag.TYPE};
    }

    static void writeTag(DataOutput out, Tag tag) throws IOException {
        out.writeByte(tag.getType().id());
        tag.write(out);
    }

    static Tag readTag(DataInput in) throws IOException {
        int id = in.readByte();
        TagType<?> type = id >= 0 && id < TagType.BY_ID.length ? TagType.BY_ID[id] : null;
        if (type == null) throw new IOException("Unknown tag type " + id);
        return type.reader().read(in);
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            // A non-compound root gives an empty compound here; the game throws.
            return readTag(in) instanceof CompoundTag c ? c : new CompoundTag();
        }
    }

    // Written beside the file and moved over it, so a reader never sees half a file.
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp))))) {
            // No root name after the id, unlike the game's files.
            writeTag(out, tag);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.lighting.LayerLightEventListener;

// Chunk storage: one gzipped tag file per chunk in <world>/region, written on one IO thread.
// A chunk: {xPos, zPos, Status, isLightOn, sections: [{Y, block_states, biomes, BlockLight}]}.
public class ChunkMap {
    private final ServerLevel level;
    private final Path dir;
    private final PalettedContainerFactory factory;
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<Long, CompoundTag> pendingWrites = new ConcurrentHashMap<>();

    ChunkMap(ServerLevel level, Path dir) {
        this.level = level;
        this.dir = dir;
        this.factory = PalettedContainerFactory.create(level.registryAccess());
    }

    /**
     * One file per chunk here, whereas the game packs 32 by 32 chunks into each region file.
     */
    private Path file(ChunkPos pos) { return dir.resolve("c." + pos.x() + "." + pos.z() + ".nbt"); }

    private CompoundTag readNow(ChunkPos pos) {
        CompoundTag pending = pendingWrites.get(pos.pack());
        if (pending != null) return pending;
        Path f = file(pos);
        if (!Files.exists(f)) return null;
        try {
            return NbtIo.readCompressed(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    CompletableFuture<Optional<CompoundTag>> readChunk(ChunkPos pos) {
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(readNow(pos)), io);
    }

    public ChunkScanAccess chunkScanner() {
        return (pos, visitor) -> CompletableFuture.runAsync(() -> {
            CompoundTag tag = readNow(pos);
            if (tag != null) visitor.visit(tag);
        }, io);
    }

    void write(LevelChunk chunk) {
        CompoundTag tag = serialize(chunk);
        long key = chunk.getPos().pack();
        pendingWrites.put(key, tag);
        chunk.setUnsaved(false);
        io.execute(() -> {
            try {
                Files.createDirectories(dir);
                NbtIo.writeCompressed(tag, file(chunk.getPos()));
            } catch (IOException e) {
                ServerLevel.LOG.warn("Failed to save chunk {}", chunk.getPos(), e);
            } finally {
                pendingWrites.remove(key, tag);
            }
        });
    }

    // Waits until every queued write is on disk.
    void flush() { CompletableFuture.runAsync(() -> {}, io).join(); }

    void close() {
        flush();
        io.shutdown();
    }

    private CompoundTag serialize(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        ChunkPos pos = chunk.getPos();
        tag.putInt("xPos", pos.x());
        tag.putInt("zPos", pos.z());
        // Status is always written as full and only block light is kept; the game's chunk data
        // also carries DataVersion, sky light, heightmaps and block entities.
        tag.putString("Status", ChunkStatus.FULL.getName());
        tag.putBoolean("isLightOn", true);
        LayerLightEventListener light = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        ListTag list = new ListTag();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            int y = chunk.getMinSectionY() + i;
            CompoundTag s = new CompoundTag();
            s.putByte("Y", (byte) y);
            s.put("block_states", factory.blockStatesContainerCodec().encodeStart(NbtOps.INSTANCE, sections[i].getStates()).getOrThrow(IllegalStateException::new));
            s.put("biomes", factory.biomeContainerCodec().encodeStart(NbtOps.INSTANCE, sections[i].getBiomes()).getOrThrow(IllegalStateException::new));
            DataLayer blockLight = light.getDataLayerData(SectionPos.of(pos.x(), y, pos.z()));
            if (blockLight != null && !blockLight.isEmpty()) s.putByteArray("BlockLight", blockLight.getData().clone());
            list.add(s);
        }
        tag.put("sections", list);
        return tag;
    }

    // The chunk stored at pos, or null when none is stored or it does not parse.
    LevelChunkSection[] load(ChunkPos pos) {
        CompoundTag tag = readNow(pos);
        if (tag == null || ChunkStatus.byName(tag.getStringOr("Status", "")) != ChunkStatus.FULL) return null;
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        ListTag list = tag.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompound(i).orElseThrow();
            int index = s.getByteOr("Y", (byte) 0) - level.getMinSectionY();
            if (index < 0 || index >= sections.length) continue;
            var states = factory.blockStatesContainerCodec().parse(NbtOps.INSTANCE, s.getCompound("block_states").orElseThrow()).getOrThrow(IllegalStateException::new);
            var biomes = factory.biomeContainerCodec().parse(NbtOps.INSTANCE, s.getCompound("biomes").orElseThrow()).getOrThrow(IllegalStateException::new);
            sections[index] = new LevelChunkSection(states, biomes);
        }
        for (int i = 0; i < sections.length; i++)
            if (sections[i] == null) sections[i] = new LevelChunkSection(factory.createForBlockStates(), factory.createForBiomes());
        return sections;
    }
}

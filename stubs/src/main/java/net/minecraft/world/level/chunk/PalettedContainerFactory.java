// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// Saved form of a container: {palette: [names], data: bytes}, data left out while uniform.
public record PalettedContainerFactory(Registry<Biome> biomes) {
    public static PalettedContainerFactory create(RegistryAccess access) {
        return new PalettedContainerFactory(access.lookupOrThrow(Registries.BIOME));
    }

    public PalettedContainer<BlockState> createForBlockStates() { return new PalettedContainer<>(16, Blocks.AIR.defaultBlockState()); }
    public PalettedContainer<Holder<Biome>> createForBiomes() { return new PalettedContainer<>(4, biomes.getOrThrow(Biomes.PLAINS)); }

    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
        // Entries are bare block ids, so decoding yields each block's default state and other
        // property values are lost; the game saves each state's Name and Properties and packs
        // indices into a long array.
        return new ContainerCodec<>(16,
            s -> BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString(),
            n -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(n)).map(Block::defaultBlockState).orElse(null));
    }

    public Codec<PalettedContainer<Holder<Biome>>> biomeContainerCodec() {
        return new ContainerCodec<>(4,
            h -> h.unwrapKey().orElseThrow().identifier().toString(),
            n -> biomes.getOptional(Identifier.parse(n)).map(biomes::wrapAsHolder).orElse(null));
    }

    private record ContainerCodec<T>(int size, Function<T, String> name, Function<String, T> byName) implements Codec<PalettedContainer<T>> {
        @Override
        public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a compound tag: " + input);
            ListTag names = tag.getListOrEmpty("palette");
            if (names.size() == 0) return DataResult.error("Empty palette");
            List<T> palette = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                T value = names.get(i) instanceof StringTag s ? byName.apply(s.value()) : null;
                if (value == null) return DataResult.error("Unknown palette entry: " + names.get(i));
                palette.add(value);
            }
            byte[] data = tag.getByteArray("data").orElse(null);
            if (data == null && palette.size() > 1 || data != null && data.length != size * size * size)
                return DataResult.error("Palette data of the wrong length");
            return DataResult.success(new PalettedContainer<>(size, palette, data));
        }

        @Override @SuppressWarnings("unchecked")
        public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> value) {
            CompoundTag tag = new CompoundTag();
            ListTag names = new ListTag();
            for (T t : value.palette()) names.add(new StringTag(name.apply(t)));
            tag.put("palette", names);
            byte[] data = value.data();
            if (data != null) tag.put("data", new ByteArrayTag(data));
            return DataResult.success((O) tag);
        }
    }
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

public class GpuSampler implements AutoCloseable {
    public final AddressMode addressU, addressV;
    public final FilterMode minFilter, magFilter;
    public final int maxAnisotropy;
    public final OptionalDouble maxLod;

    public GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter, int maxAnisotropy,
            OptionalDouble maxLod) {
        this.addressU = addressU;
        this.addressV = addressV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    @Override
    public void close() {}
}

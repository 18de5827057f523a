// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

/** Shared samplers by their settings. */
public class SamplerCache {
    private final Map<String, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter) { return getClampToEdge(filter, false); }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        return samplers.computeIfAbsent(filter + "/" + mipmaps, k -> RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE,
                AddressMode.CLAMP_TO_EDGE, filter, filter, 1, mipmaps ? OptionalDouble.empty() : OptionalDouble.of(0)));
    }
}

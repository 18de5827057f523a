// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan.init;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A named set of device extensions (and features) a device is created with. */
public record FeatureSet(String name, Set<String> extensions, Set<String> features) {
    public FeatureSet(String name, Collection<String> extensions) { this(name, Set.copyOf(extensions), Set.of()); }

    public FeatureSet composite(FeatureSet other) {
        Set<String> ext = new LinkedHashSet<>(extensions);
        ext.addAll(other.extensions);
        Set<String> feat = new LinkedHashSet<>(features);
        feat.addAll(other.features);
        return new FeatureSet(name + "+" + other.name, ext, feat);
    }
}

// Stand-in for Fabric API, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Adds a mod's key mapping to the game's; its saved binding, if any, is applied. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Repeats are not checked here; Fabric API throws on a mapping registered twice.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null) mc.options.loadKey(mapping);
        return mapping;
    }
}

package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RockstarMixinPluginTest {
    /**
     * The two nested classes differ only in blockState. The plugin is given their binary names,
     * with '$'.
     */
    static final class FullTarget { Object level, pos, blockState; }
    static final class NoStateTarget { Object level, pos; }

    /**
     * The plugin is built directly, outside any mixin environment.
     */
    private final RockstarMixinPlugin plugin = new RockstarMixinPlugin();
    private static final String INDIGO = "dev.galnefen.client.mixin.IndigoLeafCullMixin";

    @Test
    void indigoMixinIsVetoedOnlyWhenItsTargetLacksAField() {
        assertTrue(plugin.shouldApplyMixin(FullTarget.class.getName(), INDIGO));
        assertFalse(plugin.shouldApplyMixin(NoStateTarget.class.getName(), INDIGO));
        // An absent target class is no reason to refuse.
        assertTrue(plugin.shouldApplyMixin("dev.galnefen.absent.Nothing", INDIGO));
    }

    @Test
    void otherMixinsApplyWithoutReadingTheTarget() {
        // The target lacks a field the Indigo check asks for, so approval proves that no field of it was read.
        assertTrue(plugin.shouldApplyMixin(NoStateTarget.class.getName(), "dev.galnefen.client.mixin.LeafCullMixin"));
    }
}

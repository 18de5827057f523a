package dev.galnefen.client;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Refuses one patch: {@code IndigoLeafCullMixin} is skipped when its Indigo target class lacks one of the
 * fields it needs ({@code level}, {@code pos}, {@code blockState}), so a changed Indigo only loses the
 * leaf culling. Every other mixin applies as usual. Off: galnefen.mixinFieldCheck=false.
 */
public final class RockstarMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOG = LoggerFactory.getLogger("galnefen");
    /**
     * The check is on unless the property is exactly "false".
     */
    private static final boolean CHECK = !"false".equals(System.getProperty("galnefen.mixinFieldCheck"));

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        // Null keeps Mixin's default refmap.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Every other mixin is approved without reading any bytecode.
        if (!CHECK || !mixinClassName.endsWith(".IndigoLeafCullMixin")) return true;
        try {
            // Reads the target's class node through Mixin's bytecode provider.
            var provider = MixinService.getService().getBytecodeProvider();
            ClassNode target = provider.getClassNode(targetClassName);
            // All three fields must be present. The first one missing logs a warning and vetoes
            // the mixin.
            for (String field : new String[] {"level", "pos", "blockState"}) {
                boolean found = false;
                for (FieldNode f : target.fields) {
                    if (f.name.equals(field)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    LOG.warn(
                            "Indigo's {} has no field '{}': Indigo leaf culling skipped",
                            targetClassName,
                            field);
                    return false;
                }
            }
            return true;
        } catch (ClassNotFoundException absent) {
            // The target class is absent.
            return true;
        } catch (Throwable probe) {
            // If the check cannot run, the mixin applies unchecked.
            LOG.warn("Indigo field check failed ({}); applying unchecked", probe.toString());
            return true;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond the config's own list.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

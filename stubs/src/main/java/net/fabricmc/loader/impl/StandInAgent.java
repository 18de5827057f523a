// Stand-in for Fabric Loader, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The java agent (-javaagent:stubs.jar): boots Mixin and MixinExtras, adds the mixin configs of every
 * fabric.mod.json on the class path, and transforms host and mod classes as the JVM loads them.
 */
public final class StandInAgent {
    private static final List<String> HOST = List.of("net/minecraft/", "com/mojang/", "net/fabricmc/fabric/");
    private static final List<String> NEVER = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/", "com/llamalad7/", "net/fabricmc/loader/", "net/fabricmc/api/");

    private StandInAgent() {}

    public static void premain(String args, Instrumentation inst) {
        List<String> found = new ArrayList<>(HOST);
        MixinBootstrap.init();
        // MixinExtras registers its extensions with the active transformer, so that comes first.
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        for (StandInLoader.Mod mod : StandInLoader.INSTANCE.mods()) {
            mod.mixins().forEach(config -> Mixins.addConfiguration(config, mod));
            for (Config config : Mixins.getConfigs()) {
                // Mixin's messages name the mod of a config by this decoration.
                if (mod.mixins().contains(config.getName()) && !config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                    config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id());
                }
            }
            // A mod's classes are those under its entry points' root package (dev.galnefen.client.X -> dev/galnefen/).
            for (List<String> classes : mod.entrypoints().values()) {
                for (String name : classes) {
                    String[] parts = name.split("\\.");
                    String root = parts.length > 2 ? parts[0] + "/" + parts[1] + "/" : parts[0] + "/";
                    if (!found.contains(root) && NEVER.stream().noneMatch(root::startsWith)) found.add(root);
                }
            }
        }
        List<String> roots = List.copyOf(found);
        // Always the client side here; Fabric Loader sets it from the running environment.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService.gotoDefaultPhase();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Only host classes and mods' root packages are transformed; Fabric Loader's class
                // loader runs Mixin on every class it loads.
                if (loader == null || redefined != null || name == null || NEVER.stream().anyMatch(name::startsWith)
                        || roots.stream().noneMatch(name::startsWith)) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM ignores a transformer's exception and would load the class unpatched; instead the
                    // failure is printed and the class is handed back truncated, so its load throws ClassFormatError.
                    System.err.println("[StandIn] mixin failed on " + dotted + ": " + t);
                    t.printStackTrace();
                    return new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};
                }
            }
        });
    }
}

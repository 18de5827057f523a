package dev.galnefen.client.gpu;

import java.nio.file.Files;
import java.nio.file.Path;

final class ActivationTestPacks {
    private ActivationTestPacks() {}

    /** A resource-pack folder whose fragment shader at this path has no entry point, so it does not compile. */
    static Path brokenShader(Path dir, String name, String shader) throws Exception {
        // The file goes under assets/galnefen/shaders/ with an .fsh suffix, so it overrides the
        // pack's own fragment shader at that path.
        Path file = dir.resolve(name).resolve("assets/galnefen/shaders/" + shader + ".fsh");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "void broken() {}\n");
        // This returns the pack's root folder, which is what addFolder and --resourcePack take,
        // not the shader's folder.
        return dir.resolve(name);
    }
}

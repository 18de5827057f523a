// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshQuad;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;

public interface Renderer {
    static Renderer get() {
        return MeshQuad.RENDERER;
    }

    MutableMesh mutableMesh();
}

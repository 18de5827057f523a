// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableMesh {
    QuadEmitter emitter();

    int size();

    void clear();

    /** Emits every quad of this mesh through {@code emitter}. */
    void outputTo(QuadEmitter emitter);
}

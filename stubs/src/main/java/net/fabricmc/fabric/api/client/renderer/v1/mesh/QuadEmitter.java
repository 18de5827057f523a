// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    /** Resets the quad being built to its defaults. */
    QuadEmitter clear();

    /** Runs the pushed transforms (last pushed first) and, unless one drops it, outputs the quad; then clears. */
    QuadEmitter emit();

    void pushTransform(QuadTransform transform);

    void popTransform();
}

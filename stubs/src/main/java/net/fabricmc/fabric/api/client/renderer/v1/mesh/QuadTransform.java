// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

/** Edits a quad before it is emitted; false drops it. */
@FunctionalInterface
public interface QuadTransform {
    boolean transform(MutableQuadView quad);
}

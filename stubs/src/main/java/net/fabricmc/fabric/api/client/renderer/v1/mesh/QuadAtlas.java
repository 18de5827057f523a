// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public enum QuadAtlas {
    BLOCK
}

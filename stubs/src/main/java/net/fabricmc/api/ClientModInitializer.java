// Stand-in for Fabric Loader, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.api;

/** A mod's `client` entry point; the start calls it once the mixins are in place. */
public interface ClientModInitializer {
    void onInitializeClient();
}

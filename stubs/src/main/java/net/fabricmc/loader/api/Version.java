// Stand-in for Fabric Loader, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}

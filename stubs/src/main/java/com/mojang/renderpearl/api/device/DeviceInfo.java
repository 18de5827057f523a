// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.device;

import java.util.Set;

public record DeviceInfo(String name, String vendorName, String backendName, String driverInfo, boolean isZZeroToOne,
        float timestampPeriod, Set<String> underlyingExtensions, DeviceLimits limits) {}

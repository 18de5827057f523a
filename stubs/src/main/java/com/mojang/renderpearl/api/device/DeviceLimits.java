// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.device;

public record DeviceLimits(int minUniformOffsetAlignment) {}

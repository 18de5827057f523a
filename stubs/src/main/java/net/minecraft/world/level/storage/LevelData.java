// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.core.GlobalPos;

public interface LevelData {
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {}
}

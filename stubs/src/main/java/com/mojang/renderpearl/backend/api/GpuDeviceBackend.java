// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.device.GpuDevice;

/** What a backend implements; the frontend device forwards to it. */
public interface GpuDeviceBackend extends GpuDevice {
    @Override
    CommandEncoderBackend createCommandEncoder();

    /** Ends the frame: the passes submitted so far become the last frame's. */
    void endFrame();
}

// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.commands.CommandEncoder;

public interface CommandEncoderBackend extends CommandEncoder {}

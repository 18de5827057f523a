// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level) { super(level); }

    // A system message goes to the chat.
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.hud.getChat().addMessage(message); }
}

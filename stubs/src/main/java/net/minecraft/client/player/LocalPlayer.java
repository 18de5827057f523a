// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    // The system messages shown to the player, oldest first.
    public final List<Component> messages = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level) { super(level); }

    public void sendSystemMessage(Component message) { messages.add(message); }
}

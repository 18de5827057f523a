// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A toast with a title and a message; a second one with the same id replaces the text of the first. */
public class SystemToast {
    final SystemToastId id;
    Component title;
    Component message;
    int ticksShown;

    private SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        for (SystemToast t : manager.toasts) {
            if (t.id == id) {
                t.title = title;
                t.message = message;
                t.ticksShown = 0;
                return;
            }
        }
        manager.toasts.add(new SystemToast(id, title, message));
    }

    public static class SystemToastId {
        public static final SystemToastId PACK_LOAD_FAILURE = new SystemToastId(5000L);

        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}

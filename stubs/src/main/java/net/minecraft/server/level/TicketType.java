// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

// A ticket keeps its chunks loaded for 'timeout' ticks, or until removed when timeout is 0.
public record TicketType(long timeout, int flags) {
    public static final TicketType FORCED = new TicketType(0L, 0);
    static final TicketType UNKNOWN = new TicketType(100L, 0);
}

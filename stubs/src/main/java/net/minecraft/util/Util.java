// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private Util() {}

    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
        Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), r -> {
            Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
            t.setDaemon(true);
            return t;
        });

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}

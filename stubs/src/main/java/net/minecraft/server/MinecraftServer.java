// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Runs on its own "Server thread" at 20 ticks a second; tasks handed to execute() run between ticks,
// or at once when already on that thread.
public abstract class MinecraftServer implements Executor {
    protected static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;

    private final Path worldDir;
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private volatile Thread thread;
    private volatile boolean running;
    private volatile int tickCount;
    private volatile long averageTickTimeNanos;
    private volatile float smoothedTickTimeMillis;

    protected MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public GameRules getGameRules() { return gameRules; }
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public int getTickCount() { return tickCount; }
    public long[] getTickTimesNanos() { return tickTimesNanos; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public float getCurrentSmoothedTickTime() { return smoothedTickTimeMillis; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the server thread and waits until it is done. */
    public void executeBlocking(Runnable task) {
        if (isSameThread()) task.run();
        else CompletableFuture.runAsync(task, this).join();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, CONSOLE, overworld());
    }

    private static final CommandSource CONSOLE = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { LOG.info("[Server] {}", message.getString()); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    protected void startThread() {
        running = true;
        thread = new Thread(this::runServer, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            try {
                tickServer();
            } catch (RuntimeException e) {
                // A tick that throws is only logged and the loop goes on; in the game an exception
                // from a tick ends the run with a crash report.
                LOG.error("Exception ticking the server", e);
            }
            long took = System.nanoTime() - start;
            tickTimesNanos[tickCount % tickTimesNanos.length] = took;
            long sum = 0;
            for (long t : tickTimesNanos) sum += t;
            averageTickTimeNanos = sum / tickTimesNanos.length;
            smoothedTickTimeMillis = smoothedTickTimeMillis * 0.8f + took / 1_000_000f * 0.2f;
            next = Math.max(next + TICK_NANOS, System.nanoTime() - 5 * TICK_NANOS);
            runTasksUntil(next);
        }
        stopServer();
    }

    private void runTasksUntil(long deadline) {
        while (running) {
            long wait = deadline - System.nanoTime();
            if (wait <= 0) {
                // Past the deadline only tasks already queued run.
                Runnable r;
                while ((r = tasks.poll()) != null) runTask(r);
                return;
            }
            try {
                Runnable r = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (r != null) runTask(r);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runTask(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.error("Error executing task on Server thread", e);
        }
    }

    protected void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        if (tickCount % 6000 == 0) saveEverything(false);
    }

    public void saveEverything(boolean flush) {
        for (ServerLevel level : levels.values()) level.getChunkSource().save(flush);
        saveLevelData();
    }

    protected abstract void saveLevelData();

    // Stops the server thread, which saves the world on its way out.
    public void halt(boolean wait) {
        running = false;
        Thread t = thread;
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopServer() {
        Runnable r;
        while ((r = tasks.poll()) != null) runTask(r);
        saveLevelData();
        for (ServerLevel level : levels.values()) level.close();
        LOG.info("Stopped the server, world saved in {}", worldDir);
    }

    protected static void ensureDir(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

package dev.galnefen.client.gpu;

import dev.galnefen.client.GalneFenClient;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A lazily started single daemon thread that runs background grid jobs one at a time.
 */
final class GridWorker {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GridWorker() {}

    /** Built on first dispatch rather than at class init: a client that never builds a grid never starts it. */
    private static volatile ExecutorService exec;

    static Future<?> submit(Runnable work) {
        ExecutorService executor = exec;
        if (executor == null) {
            // Double-checked locking; the volatile field makes the published executor visible to
            // all threads.
            synchronized (GridWorker.class) {
                executor = exec;
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor(thread -> {
                        Thread worker = new Thread(thread, "GalneFen-Grids");
                        worker.setDaemon(true);
                        // Runs just below normal priority so grid building yields to the render
                        // and game threads.
                        worker.setPriority(Thread.NORM_PRIORITY - 1);
                        return worker;
                    });
                    exec = executor;
                }
            }
        }
        return executor.submit(work);
    }

    /**
     * Waits for a submitted job. Returns whether it ran to completion; a cancelled or
     * interrupted wait returns false, and a failed job is logged and returns false.
     */
    static boolean join(Future<?> done, String what) {
        try {
            done.get();
            return true;
        } catch (CancellationException cancelled) {
            return false;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get() cleared, so callers further up still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException failed) {
            GalneFenClient.LOG.warn("{}: the background job failed; this build is dropped", what, failed.getCause());
            return false;
        }
    }

}

/*
 * Lazily creates a cached thread pool on the first execute and drops it on shutdown. Both methods
 * lock the instance, so they cannot interleave.
 */
package com.fenberix.extension.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The extension's background pool (downloads). shutdown() ends it; the next task starts a new one.
 */
public class ThreadManager {

    private static final ThreadManager INSTANCE = new ThreadManager();
    private ExecutorService executor;

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(task);
    }

    public synchronized void shutdown() {
        if (executor != null) {
            // shutdownNow also interrupts running tasks, such as a download in progress, and
            // discards queued ones.
            executor.shutdownNow();
            executor = null;
        }
    }
}

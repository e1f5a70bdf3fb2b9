/*
 * Runs every submitted task on one shared daemon thread named dfp-task. Tasks therefore run one at
 * a time, in submission order, and never keep the process alive on their own.
 */
package com.velraria.fingerprint.common.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background thread of the DFP client.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "dfp-task");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once. The task runs later on the single worker, after any tasks queued before it.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}

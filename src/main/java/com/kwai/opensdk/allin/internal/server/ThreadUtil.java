/*
 * Provides thread hops: runOnMain runs work on Android's main thread, and runInBackground runs it
 * on a lazily created cached thread pool.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    public static final ThreadUtil INSTANCE = new ThreadUtil();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * When already on the main looper, the runnable runs inline before this method returns.
     * Otherwise it is posted and runs later, after work already queued on the main thread.
     */
    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (mainHandler.getLooper() == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        }
    }

    /**
     * If the pool could not be created, each call starts a new thread instead.
     */
    public static void runInBackground(Runnable runnable) {
        ExecutorService executor = INSTANCE.getExecutor();
        if (executor != null) {
            executor.execute(runnable);
        } else {
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    private ExecutorService executor;

    /**
     * The pool is created on first use. If creation throws, the field stays null and the next call
     * tries again.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            try {
                executor = Executors.newCachedThreadPool();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return executor;
    }
}

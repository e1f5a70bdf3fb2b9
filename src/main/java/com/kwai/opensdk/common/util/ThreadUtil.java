/*
 * Offers two runners. The main-thread runner uses one static Handler on the main looper. The
 * background runner uses a cached pool, created lazily and owned by the INSTANCE singleton. The
 * cached pool reuses idle threads and adds new ones as needed, so concurrent background tasks have
 * no cap.
 */
package com.kwai.opensdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {


    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private ExecutorService executor;

    /**
     * INSTANCE is declared after mainHandler, so static initialization creates the handler first.
     * The executor itself is created only on the first background call.
     */
    public static final ThreadUtil INSTANCE = new ThreadUtil();

    /**
     * Creates one cached thread pool on first use. Returns null if creating it threw.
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

    /**
     * Runs the runnable inline when already on the main thread, so it finishes before this method
     * returns. Otherwise it is queued on the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (mainHandler.getLooper() == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            // Posted runnables run later, in queue order, after this method has returned.
            mainHandler.post(runnable);
        }
    }

    /**
     * Falls back to a new plain thread when no executor could be created.
     */
    public static void runOnBackgroundThread(Runnable runnable) {
        ExecutorService es = INSTANCE.getExecutor();
        if (es != null) {
            es.execute(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

}

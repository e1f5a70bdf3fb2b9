/*
 * Chains uncaught-exception handlers for the process. install records the current default handler
 * on a fresh CrashHandler and makes that object the default. reinstall later moves any handler
 * that has since taken the default slot into an extra list and takes the slot back. On a crash the
 * extra handlers run first, in the order they were collected, then the recorded handler. install
 * replaces the static instance, so getInstance returns the installed object only when called after
 * install.
 */
package com.kwai.opensdk.allin.internal.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();
    private java.lang.Thread.UncaughtExceptionHandler defaultHandler;
    private Thread.UncaughtExceptionHandler userHandler;
    private List<Thread.UncaughtExceptionHandler> extraHandlers = new ArrayList<Thread.UncaughtExceptionHandler>();
    /**
     * Static, so it is shared by every instance: a crash reported from a thread with the same name
     * as the previous one is ignored and reaches no handler.
     */
    private static String lastThreadName = null;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        if (lastThreadName != null && lastThreadName.equals(thread.getName())) {
            return;
        }
        lastThreadName = thread.getName();
        this.notifyExtraHandlers(thread, throwable);
        if (userHandler != null) {
            this.userHandler.uncaughtException(thread, throwable);
        } else {
            this.defaultHandler.uncaughtException(thread, throwable);
        }

    }

    private void notifyExtraHandlers(Thread thread, Throwable throwable) {
        if (extraHandlers.size() > 0) {
            Iterator<Thread.UncaughtExceptionHandler> iterator = extraHandlers.iterator();

            while (iterator.hasNext()) {
                Thread.UncaughtExceptionHandler handler = iterator.next();
                handler.uncaughtException(thread, throwable);
            }
        }
    }

    public void install() {
        instance = new CrashHandler();
        instance.recordHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    private void recordHandler(Thread.UncaughtExceptionHandler handler) {
        this.userHandler = handler;
        // Both branches leave userHandler and defaultHandler holding the recorded handler; the
        // class-name check only chooses which line is logged.
        if ("com.android.internal.os.RuntimeInit$UncaughtHandler".equals(handler.getClass().getName())) {
            Flog.info("Crash", "system Java handler: " + handler.toString());
            this.userHandler = handler;
            this.defaultHandler = handler;
        } else {
            Flog.info("Crash", "user Java handler: " + handler.toString());
            this.defaultHandler = handler;
        }

    }

    public void reinstall() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != this) {
            this.extraHandlers.add(handler);
        }

        Thread.setDefaultUncaughtExceptionHandler(instance);
    }
}

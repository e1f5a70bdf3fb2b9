/*
 * Adapts a Callable to a Runnable: it discards the result and prints any exception, and callable
 * must be assigned before run.
 */
package com.kwai.opensdk.allin.internal.server;

import java.util.concurrent.Callable;

final class CallableRunnable implements Runnable {
    @Override
    public void run() {
        try {
            callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Callable callable;
}

/*
 * Keeps one process-wide list of pay listeners. Registration is synchronized so the contains check
 * and the add happen together, skipping null and equal listeners. Readers iterate the
 * copy-on-write list directly without taking the lock.
 */
package com.kwai.opensdk.pay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayListenerManager {
    private static CopyOnWriteArrayList<IPayListener> listeners = new CopyOnWriteArrayList();

    public static List<IPayListener> getListeners() {
        return listeners;
    }

    /**
     * 添加支付回调
     *
     * @param listener 监听器
     */
    synchronized public static void addListener(IPayListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }
}

/*
 * Holds the process-wide registry of push backends, keyed by small integer ids, plus an enabled
 * flag and the two callbacks that PushImpl.init installs. PushImpl clears the registry, adds
 * whatever backends it could build, and then sets the flag and the callbacks. Registry writes are
 * synchronized on the instance, while the flag and callback setters are plain field writes.
 */
package com.kwai.opensdk.allin.internal.push;

import android.util.SparseArray;

import com.kwai.opensdk.allin.internal.push.face.IPush;
import com.kwai.opensdk.allin.internal.push.face.IPushCallback;
import com.kwai.opensdk.allin.internal.push.face.IPushMessageCallback;

public class MyPushManager {

    private boolean enabled;
    private SparseArray<IPush> pushes;
    /**
     * clear never resets this counter, so ids keep rising across re-inits. For example, add two
     * pushes (ids 0 and 1), call clear, then add one more and it gets id 2.
     */
    private volatile int nextId = 0;
    private IPushCallback pushCallback;
    private IPushMessageCallback pushMessageCallback;

    private MyPushManager() {
        pushes = new SparseArray<>();
    }

    private static volatile MyPushManager instance;

    /**
     * Double-checked locking. The volatile instance field makes sure a thread that skips the lock
     * sees a fully constructed manager.
     */
    public static MyPushManager getInstance() {
        if (instance == null) {
            synchronized (MyPushManager.class) {
                if (instance == null) {
                    instance = new MyPushManager();
                }
            }
        }
        return instance;
    }

    public void setPushCallback(IPushCallback pushCallback) {
        this.pushCallback = pushCallback;
    }

    public void setPushMessageCallback(IPushMessageCallback pushMessageCallback) {
        this.pushMessageCallback = pushMessageCallback;
    }

    /**
     * A null push gets -1 back and uses up no id, so ids stay dense for real entries.
     */
    public synchronized int addPush(IPush push) {
        if (push != null) {
            int id = nextId++;
            pushes.put(id, push);
            return id;
        }
        return -1;
    }

    public synchronized void clear() {
        pushes.clear();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Keeps static feedback state: a local on/off switch, the game user id and a list of feedback
 * listeners. Feedback counts as enabled only when both ConfigManager's server setting and the
 * local switch are true.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllInFeedBackClient {
    private static boolean feedBackEnabled;
    private static long gameUserId;
    /**
     * A copy-on-write list lets callers iterate the list from getListeners while listeners are
     * being added, without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<AllInFeedBackListener> listeners = new CopyOnWriteArrayList<AllInFeedBackListener>();

    public static void addListener(AllInFeedBackListener listener) {
        // A listener already present, compared by equals, is not added again, so registering it
        // twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the registrations.
     */
    public static List<AllInFeedBackListener> getListeners() {
        return listeners;
    }

    public static boolean isFeedBackEnabled() {
        Flog.verbose("AllInFeedBackClient", " isFeedBackEnable server config:" + ConfigManager.isFeedbackEnabled()
                + " gameUserId" + gameUserId);
        return ConfigManager.isFeedbackEnabled() && feedBackEnabled;
    }

    public static void setFeedBackEnabled(boolean enabled) {
        feedBackEnabled = enabled;
    }

    public static long getGameUserId() {
        return gameUserId;
    }

    public static void setGameUserId(long id) {
        gameUserId = id;
    }
}

/*
 * Collects analytics for the whole process through one eager singleton. The config sits in a
 * volatile field, and stat packages go into a locked list in call order. addStatEvent and
 * addStatPackage both append. getStatPackages hands back a snapshot. Nothing here removes
 * packages, so the list keeps growing while the process runs.
 */
package com.kwai.kanas;

import com.client.log.proto.stat.event.ClientStat;
import com.kwai.kanas.interfaces.KanasConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics client: holds the host's config and keeps the stat packages it is given, oldest
 * first. The framework reaches it only by reflection (get, getConfig, deviceId).
 */
public class Kanas {

    /**
     * Created when the class loads, so get never returns null and needs no locking.
     */
    private static final Kanas INSTANCE = new Kanas();

    /**
     * Volatile, so a config set on one thread is seen by readers on other threads without a lock.
     */
    private volatile KanasConfig config;
    private final List<ClientStat.StatPackage> statPackages = new ArrayList<ClientStat.StatPackage>();

    public static Kanas get() {
        return INSTANCE;
    }

    /**
     * Null until the host gives one through setConfig.
     */
    public KanasConfig getConfig() {
        return config;
    }

    public void setConfig(KanasConfig config) {
        this.config = config;
    }

    /**
     * A single event (such as a request cost) travels in its own stat package.
     */
    public void addStatEvent(ClientStat.StatPackage statPackage) {
        addStatPackage(statPackage);
    }

    public void addStatPackage(ClientStat.StatPackage statPackage) {
        // Adders and getStatPackages lock the same list object, so the list never changes during a
        // copy.
        synchronized (statPackages) {
            statPackages.add(statPackage);
        }
    }

    /**
     * A copy of what has been added so far, oldest first.
     */
    public List<ClientStat.StatPackage> getStatPackages() {
        synchronized (statPackages) {
            // Copied under the lock, so callers can iterate freely while others keep adding.
            return new ArrayList<ClientStat.StatPackage>(statPackages);
        }
    }
}

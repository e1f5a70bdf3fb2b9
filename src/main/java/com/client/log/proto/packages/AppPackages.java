/*
 * Groups the data class for one installed app, with public mutable fields and no behaviour.
 */
package com.client.log.proto.packages;

/**
 * Client-log app-package messages, as plain data classes.
 */
public final class AppPackages {

    /**
     * Private, so AppPackages only acts as a namespace.
     */
    private AppPackages() {
    }

    /**
     * One installed app.
     */
    public static final class AppPackageInfo {
        public String name;
        public String packageName;
        public int versionCode;
        public String versionName;
        /** a system app that has not been updated */
        public boolean systemApp;
        public boolean running;
    }
}

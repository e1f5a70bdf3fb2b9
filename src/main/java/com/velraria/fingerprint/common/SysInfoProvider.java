/*
 * Reads the JVM property os.arch, which NetworkRequester sends as feature k36. The result is null
 * if the property is unset.
 */
package com.velraria.fingerprint.common;

/**
 * System property features.
 */
public class SysInfoProvider {

    /**
     * @return the CPU architecture (system property os.arch)
     */
    public static String getK36Feature() {
        return System.getProperty("os.arch");
    }
}

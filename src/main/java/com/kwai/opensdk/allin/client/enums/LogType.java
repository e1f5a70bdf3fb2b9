/*
 * Log categories numbered 1 to 5; the private number has no accessor.
 */
package com.kwai.opensdk.allin.client.enums;

public enum LogType {

    Element(1),
    TASK(2),
    PAGE(3),
    LAUNCH(4),
    CUSTOM(5);

    private final int value;

    LogType(int value) {
        this.value = value;
    }
}

/*
 * Download outcome and progress states, each with a package-private string equal to its name.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadStatusType {

    FINISHED("FINISHED"),
    FAILED("FAILED"),
    CANCELLED("CANCELLED"),
    DOWNLOADING("DOWNLOADING");

    String value;

    DownloadStatusType(String value) {
        this.value = value;
    }

}

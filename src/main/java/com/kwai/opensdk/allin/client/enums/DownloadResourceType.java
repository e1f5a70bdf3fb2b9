/*
 * Download resource kinds, each holding its string form in a package-private field.
 */
package com.kwai.opensdk.allin.client.enums;

public enum DownloadResourceType {

    IMAGE("IMAGE"),
    VIDEO("VIDEO"),
    UNKOWN("UNKOWN");

    String value;

    DownloadResourceType(String value) {
        this.value = value;
    }
}

/*
 * Reads one entry from an OkHttp request's tag when that tag is a Map keyed by strings.
 */
package com.kwai.kanas.network;

import okhttp3.Request;

import java.util.Map;

public class RequestTags {
    public static <T> T getTag(Request request, String key) {
        Object tags = request.tag();
        // A null tag or a tag of any other type gives null.
        if (!(tags instanceof Map)) {
            return null;
        }
        //noinspection unchecked
        return (T) ((Map<String, Object>) tags).get(key);
    }
}

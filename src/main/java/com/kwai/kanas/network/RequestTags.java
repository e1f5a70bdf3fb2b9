package com.kwai.kanas.network;

import c.aa;

import java.util.Map;

public class RequestTags {
    public static <T> T getTag(aa request, String key) {
        // Anything but a Map, including null, yields null; the cast to T is unchecked.
        Object tags = request.e();
        if (!(tags instanceof Map)) {
            return null;
        }
        //noinspection unchecked
        return (T) ((Map<String, Object>) tags).get(key);
    }
}

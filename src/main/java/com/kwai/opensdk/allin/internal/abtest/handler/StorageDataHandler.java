/*
 * Claims type code 0 and reacts only to storeValue, keeping the newest value per key in its map
 * without making the empty base call.
 */
package com.kwai.opensdk.allin.internal.abtest.handler;

import java.util.HashMap;
import java.util.Map;

public class StorageDataHandler extends DataHandler {

    Map<String, Object> values = new HashMap<>();

    @Override
    public void storeValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public boolean acceptsType(int type) {
        return type == 0;
    }
}

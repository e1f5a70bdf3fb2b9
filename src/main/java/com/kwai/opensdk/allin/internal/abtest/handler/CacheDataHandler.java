/*
 * Claims type code 1 and records both committed and stored values in one map, so the later of the
 * two calls for a key wins.
 */
package com.kwai.opensdk.allin.internal.abtest.handler;

import java.util.HashMap;
import java.util.Map;

public class CacheDataHandler extends DataHandler {

    Map<String, Object> values = new HashMap<>();

    @Override
    public void onValueCommitted(String key, Object value) {
        super.onValueCommitted(key, value);
        values.put(key, value);
    }

    @Override
    public void storeValue(String key, Object value) {
        super.storeValue(key, value);
        values.put(key, value);
    }

    @Override
    public boolean acceptsType(int type) {
        return type == 1;
    }
}

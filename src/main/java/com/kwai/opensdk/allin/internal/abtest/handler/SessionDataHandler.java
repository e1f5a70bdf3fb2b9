/*
 * Claims type code 3 and keeps DataHandler's empty storeValue, onValueChanged and onValueCommitted
 * unchanged.
 */
package com.kwai.opensdk.allin.internal.abtest.handler;

import java.util.HashMap;
import java.util.Map;

public class SessionDataHandler extends DataHandler {

    Map<String, Object> values = new HashMap<>();

    @Override
    public boolean acceptsType(int type) {
        return 3 == type;
    }
}

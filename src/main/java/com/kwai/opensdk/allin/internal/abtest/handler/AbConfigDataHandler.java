/*
 * Remembers the last value per key and, for type code 2 only, tells the ABConfigClient change
 * listener when a key's value is new or differs. The value is stored even when no notification is
 * sent.
 */
package com.kwai.opensdk.allin.internal.abtest.handler;

import com.kwai.opensdk.allin.client.ABConfigClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbConfigDataHandler extends DataHandler {

    Map<String, Object> values = new HashMap<>();

    @Override
    public void onValueChanged(String key, Object newValue) {
        super.onValueChanged(key, newValue);

        // A key with no prior value, or with a stored null, always counts as changed: first 'k'→1
        // notifies, a repeated 1 does not, then 2 notifies. The listener receives a one-element
        // list.
        if (values == null
                || values.get(key) == null
                || !values.get(key).equals(newValue)) {

            if (ABConfigClient.getInstance().isEnabled()) {
                if (ABConfigClient.getInstance().getChangeListener() != null) {
                    List<String> keys = new ArrayList<>();
                    keys.add(key);
                    ABConfigClient.getInstance().getChangeListener().onConfigChanged(keys);
                }
            }
        }

        values.put(key, newValue);
    }

    @Override
    public boolean acceptsType(int type) {
        return 2 == type;
    }
}

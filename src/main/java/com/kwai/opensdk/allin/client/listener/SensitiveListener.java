/*
 * Delivers one SensitiveResult, the type that Sensitive.parse builds.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.SensitiveResult;

public interface SensitiveListener {
    void onResult(SensitiveResult result);
}

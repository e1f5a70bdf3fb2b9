/*
 * Declares a payment channel that answers which methods it supports and runs a pay request.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.model.PayModel;

public interface IPay {
    boolean isMethodSupport(String method);

    void pay(PayModel payModel);
}

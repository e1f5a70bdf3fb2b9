/*
 * Declares a push backend set up by init with a Context and by setAppKeys; each returns a success
 * flag, and createVendorPush keeps a backend only when both return true.
 */
package com.kwai.opensdk.allin.internal.push.face;

import android.content.Context;

public interface IPush {

    boolean init(Context context);

    boolean setAppKeys(String[] appKeys);
}

/*
 * Declares no methods. PushImpl passes an empty implementation to MyPushManager.
 */
package com.kwai.opensdk.allin.internal.push.face;

public interface IPushMessageCallback {

}

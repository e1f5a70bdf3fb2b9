/*
 * Callback through which bind requests hand their result to the bind page.
 */
package com.kwai.opensdk.bind;

public interface BindResultListener {

  void onBindResult(BindResult result);
}

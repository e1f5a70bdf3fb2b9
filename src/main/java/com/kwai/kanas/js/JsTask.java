/*
 * Public fields, kept by @Keep, carry a task event: type, status, operation type and direction as
 * ints, an optional session id, a required action, and optional JSON content and element
 * parameters.
 */
package com.kwai.kanas.js;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

@Keep
@SuppressWarnings({"unused", "NullableProblems"})
public final class JsTask extends JsParams {
  public int taskType;
  public int status;
  public int operationType;
  public int operationDirection;
  @Nullable public String sessionId;
  @NonNull public String action;
  @Nullable public JsonElement content;
  @Nullable public JsonElement elementParams;
}

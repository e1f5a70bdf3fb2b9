/*
 * Public fields, kept from shrinking by @Keep, carry an element event: a required action plus
 * optional free-form JSON content and element parameters.
 */
package com.kwai.kanas.js;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

@Keep
@SuppressWarnings({"unused", "NullableProblems"})
public final class JsElement extends JsParams {
  @NonNull public String action;
  @Nullable public JsonElement content;
  @Nullable public JsonElement elementParams;
}

/*
 * Public fields, kept by @Keep, carry a page event: the page name, an int status, and optional
 * JSON page parameters and content.
 */
package com.kwai.kanas.js;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

@Keep
@SuppressWarnings({"unused", "NullableProblems"})
public final class JsPage extends JsParams {
  @NonNull public String page;
  public int status;
  @Nullable public JsonElement pageParams;
  @Nullable public JsonElement content;
}

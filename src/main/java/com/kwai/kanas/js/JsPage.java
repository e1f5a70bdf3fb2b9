package com.kwai.kanas.js;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.d.b.l;

@Keep
@SuppressWarnings({"unused", "NullableProblems"})
public final class JsPage extends JsParams {
  // @Keep holds this class and its fields through code shrinking. page starts null despite
  // @NonNull.
  @NonNull public String page;
  public int status;
  @Nullable public l pageParams;
  @Nullable public l content;
}

package com.kwai.kanas.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * 描述 页面标签
 */
@AutoValue
public abstract class PageTag {
  /**
   * Gets the value of the {@code tagKey} property.
   *
   * @return the tagKey.
   */
  @NonNull
  public abstract String getTagKey();

  /**
   * Gets the value of the {@code tagValue} property.
   *
   * @return the tagValue.
   */
  @NonNull
  public abstract String getTagValue();

  /**
   * Gets the value of the {@code tagPriority} property.
   *
   * @return the tagPriority.
   */
  @Nullable
  public abstract Integer getTagPriority();

  /**
   * 描述 see {@link Builder} for {@link PageTag}
   */
  public abstract static class Builder {
  }
}

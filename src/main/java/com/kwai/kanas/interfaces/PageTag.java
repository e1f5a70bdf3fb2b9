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
   * Gets a new {@link Builder}.
   *
   * @return a new {@link Builder}.
   * @see AutoValue
   */
  @NonNull
  public static Builder builder() {
    return new AutoValue_PageTag.Builder();
  }

  /**
   * 描述 see {@link Builder} for {@link PageTag}
   */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * 描述 Sets the value of the {@code tagKey} property.
     *
     * @param tagKey the tagKey.
     * @return a reference to this Builder.
     */
    public abstract Builder setTagKey(@NonNull String tagKey);

    /**
     * 描述 Sets the value of the {@code tagValue} property.
     *
     * @param tagValue the tagValue.
     * @return a reference to this Builder.
     */
    public abstract Builder setTagValue(@NonNull String tagValue);

    /**
     * 描述 Sets the value of the {@code tagPriority} property.
     *
     * @param tagPriority the nullable tagPriority.
     * @return a reference to this Builder.
     */
    public abstract Builder setTagPriority(@Nullable Integer tagPriority);

    /**
     * 描述 Builds a new {@link PageTag}.
     *
     * @return a newly created {@link PageTag}.
     * @throws IllegalStateException
     *           if tagKey or tagValue was missed.
     */
    @NonNull
    public abstract PageTag build();
  }
}

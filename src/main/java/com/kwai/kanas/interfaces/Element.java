package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.util.ParamValidator;

/**
 * 描述 element 元素
 */
@AutoValue
public abstract class Element {
  /**
   * Gets the value of the {@code elementId} property.
   *
   * @return the elementId.
   */
  @Nullable
  public abstract String getElementId();

  /**
   * Gets the value of the {@code elementName} property.
   *
   * @return the elementName.
   */
  @Nullable
  public abstract String getElementName();

  /**
   * Gets the value of the {@code elementContent} property.
   *
   * @return the elementContent.
   */
  @Nullable
  public abstract String getElementContent();

  /**
   * Gets the value of the {@code clickable} property.
   *
   * @return the clickable.
   */
  public abstract boolean isClickable();

  /**
   * Gets a new {@link Builder}.
   *
   * @return a new {@link Builder}.
   * @see AutoValue
   */
  @NonNull
  public static Builder builder() {
    // clickable is a primitive, so AutoValue will not build until it has been set; defaulting it
    // to false here lets build() succeed when only the @Nullable strings are given, and those stay
    // null if unset. A later setClickable call replaces this default.
    return new AutoValue_Element.Builder()
        .setClickable(false);
  }

  /**
   * 描述 see {@link Builder} for {@link Element}
   */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * 描述 Sets the value of the {@code elementId} property.
     *
     * @param elementId the nullable elementId.
     * @return a reference to this Builder.
     */
    public abstract Builder setElementId(@Nullable String elementId);

    /**
     * 描述 Sets the value of the {@code elementName} property.
     *
     * @param elementName the nullable elementName.
     * @return a reference to this Builder.
     */
    public abstract Builder setElementName(@Nullable String elementName);

    /**
     * 描述 Sets the value of the {@code elementContent} property.
     *
     * @param elementContent the nullable elementContent.
     * @return a reference to this Builder.
     */
    public abstract Builder setElementContent(@Nullable String elementContent);

    /**
     * 描述 Sets the value of the {@code clickable} property.
     *
     * @param clickable the clickable.
     * @return a reference to this Builder.
     */
    public abstract Builder setClickable(boolean clickable);

    /**
     * 描述 Builds a new {@link Element}.
     *
     * @return a newly created {@link Element}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    abstract Element autoBuild();

    /**
     * 描述 Builds a new {@link Element}.
     *
     * @return a newly validated and created {@link Element}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    @NonNull
    public Element build() {
      // autoBuild runs first so the check below sees exactly the value stored in the immutable
      // Element; an IllegalStateException from AutoValue surfaces before any validation.
      Element out = autoBuild();
      // Only elementId is checked, and it may be null here because it has no default and nothing
      // requires it.
      ParamValidator.validate(out.getElementId());
      return out;
    }

    /**
     * 描述 从 Bundle 中读取并设置 elementName
     */
    @NonNull
    public Builder fromBundle(@NonNull Bundle parcel) {
      //noinspection ConstantConditions
      return setElementName(BundleUtils.extractString(parcel, "elementName"));
    }
  }
}

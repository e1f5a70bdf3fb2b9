package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.util.ParamValidator;

/**
 * 描述 task 元素
 */
@AutoValue
public abstract class Task {
  /**
   * Gets the value of the {@code action} property.
   *
   * @return the action.
   */
  @NonNull
  public abstract String getAction();

  /**
   * Gets the value of the {@code content} property.
   *
   * @return the content.
   */
  @Nullable
  public abstract String getContent();

  /**
   * Gets the value of the {@code taskType} property.
   *
   * @return the taskType.
   */
  public abstract int getTaskType();

  /**
   * Gets the value of the {@code status} property.
   *
   * @return the status.
   */
  public abstract int getStatus();

  /**
   * Gets the value of the {@code operationType} property.
   *
   * @return the operationType.
   */
  public abstract int getOperationType();

  /**
   * Gets the value of the {@code sessionId} property.
   *
   * @return the sessionId.
   */
  @Nullable
  public abstract String getSessionId();

  /**
   * Gets the value of the {@code elementParams} property.
   *
   * @return the elementParams.
   */
  @Nullable
  public abstract String getElementParams();

  /**
   * Gets the value of the {@code enabled} property.
   *
   * @return the enabled.
   */
  public abstract boolean isEnabled();

  /**
   * Gets a new {@link Builder}.
   *
   * @return a new {@link Builder}.
   * @see AutoValue
   */
  @NonNull
  public static Builder builder() {
    // taskType, status and operationType are primitive ints and enabled is a boolean, so AutoValue
    // will not build until each is set; these defaults (1, 0, 1, false) cover that, and any setter
    // call replaces them. action has no default and is non-null, so build() throws
    // IllegalStateException until setAction has been called. content, sessionId and elementParams
    // are @Nullable and stay null when unset.
    return new AutoValue_Task.Builder()
        .setTaskType(1)
        .setStatus(0)
        .setOperationType(1)
        .setEnabled(false);
  }

  /**
   * 描述 see {@link Builder} for {@link Task}
   */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * 描述 Sets the value of the {@code action} property.
     *
     * @param action the action.
     * @return a reference to this Builder.
     */
    public abstract Builder setAction(@NonNull String action);

    /**
     * 描述 Sets the value of the {@code content} property.
     *
     * @param content the nullable content.
     * @return a reference to this Builder.
     */
    public abstract Builder setContent(@Nullable String content);

    /**
     * 描述 Sets the value of the {@code taskType} property.
     *
     * @param taskType the taskType.
     * @return a reference to this Builder.
     */
    public abstract Builder setTaskType(int taskType);

    /**
     * 描述 Sets the value of the {@code status} property.
     *
     * @param status the status.
     * @return a reference to this Builder.
     */
    public abstract Builder setStatus(int status);

    /**
     * 描述 Sets the value of the {@code operationType} property.
     *
     * @param operationType the operationType.
     * @return a reference to this Builder.
     */
    public abstract Builder setOperationType(int operationType);

    /**
     * 描述 Sets the value of the {@code sessionId} property.
     *
     * @param sessionId the nullable sessionId.
     * @return a reference to this Builder.
     */
    public abstract Builder setSessionId(@Nullable String sessionId);

    /**
     * 描述 Sets the value of the {@code elementParams} property.
     *
     * @param elementParams the nullable elementParams.
     * @return a reference to this Builder.
     */
    public abstract Builder setElementParams(@Nullable String elementParams);

    /**
     * 描述 Sets the value of the {@code enabled} property.
     *
     * @param enabled the enabled.
     * @return a reference to this Builder.
     */
    public abstract Builder setEnabled(boolean enabled);

    /**
     * 描述 Builds a new {@link Task}.
     *
     * @return a newly created {@link Task}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    abstract Task autoBuild();

    /**
     * 描述 Builds a new {@link Task}.
     *
     * @return a newly validated and created {@link Task}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    @NonNull
    public Task build() {
      // Building first means validation sees the final, immutable values, and a missing action is
      // reported by AutoValue before ParamValidator runs.
      Task out = autoBuild();
      // Only action is validated; the nullable strings may stay null, and the int fields accept
      // any value, including negatives.
      ParamValidator.validate(out.getAction());
      return out;
    }

    /**
     * 描述 从 Bundle 中读取并设置 content
     */
    @NonNull
    public Builder fromBundle(@NonNull Bundle parcel) {
      //noinspection ConstantConditions
      return setContent(BundleUtils.extractString(parcel, "content"));
    }
  }
}

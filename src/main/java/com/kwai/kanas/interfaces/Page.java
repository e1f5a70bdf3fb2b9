package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.util.ParamValidator;
import com.kwai.kanas.util.StringUtils;

/**
 * 描述 当前页面的各种状态（概览、页面标签等）
 */
@AutoValue
public abstract class Page {
  /**
   * Gets the value of the {@code pageName} property.
   *
   * @return the pageName.
   */
  @NonNull
  public abstract String getPageName();

  /**
   * Gets the value of the {@code pageTitle} property.
   *
   * @return the pageTitle.
   */
  @Nullable
  public abstract String getPageTitle();

  /**
   * Gets the value of the {@code pageUrl} property.
   *
   * @return the pageUrl.
   */
  @NonNull
  public abstract String getPageUrl();

  /**
   * Gets the value of the {@code pageCategory} property.
   *
   * @return the pageCategory.
   */
  @Nullable
  public abstract String getPageCategory();

  /**
   * Gets the value of the {@code pageIndex} property.
   *
   * @return the pageIndex.
   */
  @Nullable
  public abstract Integer getPageIndex();

  /**
   * Gets the value of the {@code pageCount} property.
   *
   * @return the pageCount.
   */
  @Nullable
  public abstract Integer getPageCount();

  /**
   * Gets the value of the {@code pageLevel} property.
   *
   * @return the pageLevel.
   */
  public abstract int getPageLevel();

  /**
   * Gets the value of the {@code pageTimestamp} property.
   *
   * @return the pageTimestamp.
   */
  @Nullable
  public abstract Long getPageTimestamp();

  /**
   * Gets a new {@link Builder}.
   *
   * @return a new {@link Builder}.
   * @see AutoValue
   */
  @NonNull
  public static Builder builder() {
    // pageName and pageUrl are non-null and have no default, so both must be set or autoBuild
    // throws IllegalStateException. The empty pageTitle default makes build() copy pageName into
    // the title unless a caller sets a non-empty one. Index, count and level start at 1.
    return new AutoValue_Page.Builder()
        .setPageTitle("")
        .setPageIndex(1)
        .setPageCount(1)
        .setPageLevel(1);
  }

  /**
   * 描述 see {@link Builder} for {@link Page}
   */
  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * 描述 Sets the value of the {@code pageName} property.
     *
     * @param pageName the pageName.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageName(@NonNull String pageName);

    /**
     * 描述 Sets the value of the {@code pageTitle} property.
     *
     * @param pageTitle the nullable pageTitle.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageTitle(@Nullable String pageTitle);

    /**
     * 描述 Sets the value of the {@code pageUrl} property.
     *
     * @param pageUrl the pageUrl.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageUrl(@NonNull String pageUrl);

    /**
     * 描述 Sets the value of the {@code pageCategory} property.
     *
     * @param pageCategory the nullable pageCategory.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageCategory(@Nullable String pageCategory);

    /**
     * 描述 Sets the value of the {@code pageIndex} property.
     *
     * @param pageIndex the nullable pageIndex.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageIndex(@Nullable Integer pageIndex);

    /**
     * 描述 Sets the value of the {@code pageCount} property.
     *
     * @param pageCount the nullable pageCount.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageCount(@Nullable Integer pageCount);

    /**
     * 描述 Sets the value of the {@code pageLevel} property.
     *
     * @param pageLevel the pageLevel.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageLevel(int pageLevel);

    /**
     * 描述 Sets the value of the {@code pageTimestamp} property.
     *
     * @param pageTimestamp the nullable pageTimestamp.
     * @return a reference to this Builder.
     */
    public abstract Builder setPageTimestamp(@Nullable Long pageTimestamp);

    /**
     * 描述 Builds a new {@link Page}.
     *
     * @return a newly created {@link Page}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    abstract Page autoBuild();

    /**
     * Builder getters let build() read pending values before the Page exists.
     */
    abstract String getPageTitle();

    /**
     * Unlike pageTitle, pageName has no default, so reading it while unset throws
     * IllegalStateException.
     */
    abstract String getPageName();

    /**
     * 描述 Builds a new {@link Page}; an empty pageTitle falls back to pageName.
     *
     * @return a newly validated and created {@link Page}.
     * @throws IllegalStateException
     *           if any required attributes were missed, or if any attribute
     *           was set multiple times.
     */
    @NonNull
    public Page build() {
      // The fallback has to run before autoBuild because the built Page cannot change afterwards.
      // Example: pageName "home" with the default title "" yields pageTitle "home"; an explicit
      // title "Home" is kept.
      if (StringUtils.isEmpty(getPageTitle())) {
        setPageTitle(getPageName());
      }
      Page out = autoBuild();
      // pageLevel is boxed for this call; pageUrl, pageCategory and pageTimestamp are not passed,
      // so they are never checked here.
      ParamValidator.validate(out.getPageName(), out.getPageTitle(), out.getPageIndex(), out.getPageCount(),
          out.getPageLevel());
      return out;
    }

    /**
     * 描述 从 Bundle 中读取并设置 pageUrl
     */
    @NonNull
    public Builder fromBundle(@NonNull Bundle parcel) {
      //noinspection ConstantConditions
      return setPageUrl(BundleUtils.extractString(parcel, "pageUrl"));
    }
  }
}

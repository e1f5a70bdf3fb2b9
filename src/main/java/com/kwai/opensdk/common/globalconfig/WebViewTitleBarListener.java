package com.kwai.opensdk.common.globalconfig;

import android.view.View;

/**
 * Callbacks that set the title bar's visibility and its right-hand button.
 */
public interface WebViewTitleBarListener {
    void setTitleBarVisible(boolean visible);

    void setRightButton(String text, View.OnClickListener listener);
}

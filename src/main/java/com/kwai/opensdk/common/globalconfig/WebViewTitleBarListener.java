package com.kwai.opensdk.common.globalconfig;

import android.view.View;

/**
 * Callbacks that set the red dot and the right-hand button of the title bar.
 */
public interface WebViewTitleBarListener {
    void setRedDotVisible(boolean visible);

    void setRightButton(String text, View.OnClickListener listener);
}

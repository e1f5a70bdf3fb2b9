/*
 * Keeps an activity's content above the soft keyboard. It listens to every global layout of the
 * first child of the content frame and sets that child's height to the visible window height
 * whenever more than a quarter of the root view is hidden. attachTo is the only entry point; the
 * registered listener holds the instance, so the caller keeps no reference.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int usableHeight;

    public static void attachTo(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        // Must run after setContentView, because the content frame needs a child at index 0.
        this.contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AndroidBug5497Workaround.this.resizeForKeyboard();
            }
        });
        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }

    // Shrinks the content to the visible area when more than a quarter of the screen is covered.
    private void resizeForKeyboard() {
        int visibleHeight = getVisibleHeight();
        // usableHeight starts at 0, so the first layout always resizes; with root 2000, a visible
        // height of 1200 gives a difference of 800, above 500, and a height of 1200, while 1900
        // gives 100 and restores 2000.
        if (visibleHeight != this.usableHeight) {
            int rootHeight = this.contentView.getRootView().getHeight();
            int heightDifference = rootHeight - visibleHeight;
            if (heightDifference > rootHeight / 4) {
                this.contentParams.height = rootHeight - heightDifference;
            } else {
                this.contentParams.height = rootHeight;
            }
            this.contentView.requestLayout();
            this.usableHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}

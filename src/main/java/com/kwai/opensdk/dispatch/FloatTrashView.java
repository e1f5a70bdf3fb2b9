/*
 * Trash target shown over the activity while the float icon is dragged. It inflates its layout by
 * resource name and finds the close icon and tip text. After every layout it caches the icon's
 * on-screen position, and updateHighlight and isInside test raw screen coordinates against that
 * position and the icon's current size.
 */
package com.kwai.opensdk.dispatch;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.util.ResourceUtil;

/**
 * 删除
 */
public class FloatTrashView extends RelativeLayout {
    ImageView closeIcon;                          //close图标
    /**
     * Screen x and y of the close icon's top-left corner, filled by the layout listener; both stay
     * 0 until the first layout.
     */
    int location[] = new int[2];
    TextView tipText;

    public FloatTrashView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        int layoutId = ResourceUtil.getLayoutId(context, "view_kwai_float");
        LayoutInflater
                .from(context)
                .inflate(layoutId, this, true);

        closeIcon = (ImageView) ResourceUtil.findChildViewByName(context, this, "close_iv");
        tipText = (TextView) ResourceUtil.findChildViewByName(context, this, "tip_tv");

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The screen position is known only after layout and can change when the view is
                // laid out again, so it is refreshed on each layout change.
                closeIcon.getLocationOnScreen(location);
            }
        });
    }

    /**
     * 设置图片高亮和文字颜色
     */
    public void updateHighlight(float x, float y) {
        TextView text;
        Resources resources;
        int colorId;
        // Bounds are inclusive: with location (100, 1500) and a 120 by 120 icon, the point (220,
        // 1620) is inside and (221, 1620) is not.
        if (x >= location[0] && x <= location[0] + closeIcon.getWidth() &&
                (y >= location[1] && y <= location[1] + closeIcon.getHeight())) {
            closeIcon.setImageResource(ResourceUtil.getDrawableId(getContext(), "skd_trash_press"));
            text = tipText;
            resources = getResources();
            colorId = android.R.color.holo_red_light;
        } else {
            closeIcon.setImageResource(ResourceUtil.getDrawableId(getContext(), "skd_trash"));
            text = tipText;
            resources = getResources();
            colorId = android.R.color.white;
        }
        // Both branches use the same TextView; they differ only in the drawable and the color.
        text.setTextColor(resources.getColor(colorId));
    }

    /**
     * 判断x,y坐标在close图标内部么,也就是是否拖入了
     */
    public boolean isInside(float x, float y) {
        // Same test as updateHighlight; FloatWindow calls it on release to decide whether the icon
        // was dropped on the trash.
        if (x >= location[0] && x <= location[0] + closeIcon.getWidth() &&
                (y >= location[1] && y <= location[1] + closeIcon.getHeight())) {
            return true;
        }
        return false;
    }
}

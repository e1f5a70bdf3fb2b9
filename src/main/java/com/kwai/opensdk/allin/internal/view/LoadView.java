/*
 * Loading spinner drawn as a shrinking white arc over a rounded translucent square. Each LoadView
 * builds a full-screen FrameLayout holding itself as a 60dp centered child. show attaches that
 * container to the activity's decor view and dismiss removes it, both through
 * ThreadUtil.runOnMain. Every onDraw advances the angle and schedules the next frame, so the
 * spinner animates for as long as it is attached.
 */
package com.kwai.opensdk.allin.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

public class LoadView extends View {
    private int viewWidth;
    private int viewHeight;
    /**
     * It is applied to the paint in onSizeChanged.
     */
    private int arcColor = Color.WHITE;

    private int backgroundColor = Color.parseColor("#88000000");


    private float strokeWidth;

    private Paint strokePaint;

    private Paint backgroundPaint;

    private RectF arcRect;
    private RectF backgroundRect;

    /**
     * Start angle of the arc in degrees; onDraw moves it from 0 to 730 in steps of 10 and then
     * wraps.
     */
    private float angle = 0;

    private FrameLayout container;
    private boolean canceledOnTouchOutside;
    /**
     * Construction time; a tap on the overlay dismisses it once 20 seconds have passed, even if
     * canceledOnTouchOutside is false.
     */
    private long startTime;

    public LoadView(Context context) {
        this(context, null);
    }

    public LoadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }


    private void initView(Context context, AttributeSet attrs) {

        // 3dp in pixels, e.g. density 2.0 gives 6.5, truncated to 6.
        strokeWidth = dpToPx(context, 3);

        strokePaint = new Paint();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Once attached, the container fills the window, so its click listener sees taps anywhere
        // over the activity.
        container = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DataUtil.dpToPx(context, 60), DataUtil.dpToPx(context, 60));
        layoutParams.gravity = Gravity.CENTER;
        container.addView(this, layoutParams);

        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();

        backgroundRect = new RectF(0, 0, viewWidth, viewHeight);

        // The arc is inset by four stroke widths on every side; at 120 px with a 6 px stroke it
        // spans 24 to 96.
        arcRect = new RectF(strokeWidth * 4, strokeWidth * 4, viewWidth - strokeWidth * 4, viewHeight - strokeWidth * 4);

        strokePaint.setColor(arcColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(backgroundRect, 10, 10, backgroundPaint);

        canvas.save();
        // The rotation is angle/360 degrees, at most about 2, so the visible motion comes from the
        // arc itself: it starts at angle and sweeps 360 - angle, shrinking as angle grows.
        canvas.rotate(angle / 360, viewWidth / 2, viewHeight / 2);
        canvas.drawArc(arcRect, angle, 360 - angle, false, strokePaint);

        canvas.restore();
        // The wrap check runs before the step: a frame drawn at 730 resets to 0, and the next
        // frame draws at 10.
        if (angle > 720) {
            angle = 0;
        }
        angle += 10;
        // Requests the next frame in 30 ms, roughly 33 frames per second.
        postInvalidateDelayed(30);

    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    private int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns at once; attaching happens later, in the Runnable passed to ThreadUtil.runOnMain.
     */
    public static LoadView show(final Activity activity, final boolean canceledOnTouchOutside) {
        final LoadView loadView = new LoadView(activity);
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                loadView.setCanceledOnTouchOutside(canceledOnTouchOutside);
                loadView.attachToParent((ViewGroup) activity.getWindow().getDecorView());
            }
        });
        return loadView;
    }

    private void attachToParent(final ViewGroup parent) {
        if (parent != null) {
            container.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (canceledOnTouchOutside || System.currentTimeMillis() - startTime > 20 * 1000) {//点空白 或 超过20s,超时
                        dismiss();
                    }
                }
            });
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            parent.addView(container, lp);
        }
    }

    public void dismiss() {
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                container.removeView(LoadView.this);
                // If the container has no parent, it is hidden instead.
                if (container.getParent() != null) {
                    ((ViewGroup) container.getParent()).removeView(container);
                } else {
                    Flog.debug("LoadView", "getParent is null ");
                    container.setVisibility(GONE);
                }
            }
        });
    }
}

/*
 * Image view for the float icon that can draw a badge bitmap near its top-right corner. show loads
 * the bitmap and paint once and turns the badge on, and hide turns it off; both request a redraw.
 * onLayout records the first laid-out width, and onDraw compares it with the current width to draw
 * the badge at full size, or at half scale when the view has shrunk.
 */
package com.kwai.opensdk.dispatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.ResourceUtil;

/**
 * 浮窗icon
 */
public class PersonIconView extends ImageView {
    private boolean showing = false;
    private Bitmap bitmap = null;
    private Paint paint = null;
    private Matrix matrix;
    /**
     * 2dp in pixels, computed once when the class loads, from the context KwaiAPIFactory supplies.
     */
    private static final int margin = DensityUtil.dp2px(KwaiAPIFactory.getContext(), 2);
    private int width;
    private int initialWidth;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = right - left;
        // The first non-zero width is kept as the full size; later layouts update only width.
        if (initialWidth == 0) {
            initialWidth = width;
        }
    }

    public PersonIconView(Context context) {
        super(context);
        matrix = new Matrix();
    }

    public void show() {
        showing = true;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), ResourceUtil.getDrawableId(getContext(), "kwai_sdk_person_red"));
        }
        if (paint == null) {
            paint = new Paint();
        }
        invalidate();
    }

    public void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showing) {
            if (initialWidth != width) {
                // Shrunk view: half-scale badge. With width 75, bitmap width 30 and margin 6, it
                // sits at x 75 - 15 - 3 = 57, y 3.
                matrix.postScale(0.5f, 0.5f);
                matrix.postTranslate(width - bitmap.getWidth() / 2 - margin / 2, margin / 2);
            } else {
                // Full-size view: with initialWidth 150, bitmap width 30 and margin 6, the badge
                // sits at x 114, y 6.
                matrix.postTranslate(initialWidth - bitmap.getWidth() - margin, margin);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
            // postScale and postTranslate add to the matrix, so it is reset after each draw or the
            // offsets would pile up frame after frame.
            matrix.reset();
        }
    }
}

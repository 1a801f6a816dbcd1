// Stand-in for the vendor UI widget library (not served by any registry): paints plain
// rounded-corner masks, i.e. the area outside a quarter circle in each chosen corner, in the
// corner's color, over a canvas's clip bounds or over one child view's bounds.
package androidx.appcompat.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class SeslwRoundedCorner {
    private static final int ROUNDED_CORNER_TOP_LEFT = 1;
    private static final int ROUNDED_CORNER_TOP_RIGHT = 2;
    private static final int ROUNDED_CORNER_BOTTOM_LEFT = 4;
    private static final int ROUNDED_CORNER_BOTTOM_RIGHT = 8;
    private static final int ROUNDED_CORNER_ALL = 15;

    /** A plain corner radius; the vendor library's own value is not known here. */
    private static final float RADIUS_DP = 24f;

    private final float mRadius;
    private final int[] mColors = new int[4];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mArc = new RectF();
    private int mCorners = ROUNDED_CORNER_ALL;

    public SeslwRoundedCorner(Context context) {
        this(context, false);
    }

    /** The flag is taken for the callers' signature; the plain masks drawn here ignore it. */
    public SeslwRoundedCorner(Context context, boolean flag) {
        mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        int background = a.getColor(0, Color.BLACK);
        a.recycle();
        java.util.Arrays.fill(mColors, background);
    }

    /** Chooses the corners to round, as ROUNDED_CORNER_* bits. */
    public void setRoundedCorners(int corners) {
        mCorners = corners;
    }

    /** Sets the mask color of the corners given as ROUNDED_CORNER_* bits. */
    public void setRoundedCornerColor(int corners, int color) {
        for (int i = 0; i < 4; i++) {
            if ((corners & (1 << i)) != 0) {
                mColors[i] = color;
            }
        }
    }

    /** Rounds the corners of the canvas's clip bounds. */
    public void drawRoundedCorner(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        draw(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /** Rounds the corners of view, as placed in the canvas of its parent. */
    public void drawRoundedCorner(View view, Canvas canvas) {
        float left = view.getLeft() + view.getTranslationX();
        float top = view.getTop() + view.getTranslationY();
        draw(canvas, left, top, left + view.getWidth(), top + view.getHeight());
    }

    private void draw(Canvas canvas, float left, float top, float right, float bottom) {
        float r = Math.min(mRadius, Math.min(right - left, bottom - top) / 2f);
        if (r <= 0f) {
            return;
        }
        if ((mCorners & ROUNDED_CORNER_TOP_LEFT) != 0) {
            mArc.set(left, top, left + 2 * r, top + 2 * r);
            fill(canvas, 0, left, top, left + r, top, 270f);
        }
        if ((mCorners & ROUNDED_CORNER_TOP_RIGHT) != 0) {
            mArc.set(right - 2 * r, top, right, top + 2 * r);
            fill(canvas, 1, right, top, right, top + r, 0f);
        }
        if ((mCorners & ROUNDED_CORNER_BOTTOM_LEFT) != 0) {
            mArc.set(left, bottom - 2 * r, left + 2 * r, bottom);
            fill(canvas, 2, left, bottom, left, bottom - r, 180f);
        }
        if ((mCorners & ROUNDED_CORNER_BOTTOM_RIGHT) != 0) {
            mArc.set(right - 2 * r, bottom - 2 * r, right, bottom);
            fill(canvas, 3, right, bottom, right - r, bottom, 90f);
        }
    }

    /**
     * Fills the region between the corner point and the quarter arc of mArc that starts at
     * (startX, startY), the point at startAngle, and turns 90 degrees back toward the corner.
     */
    private void fill(Canvas canvas, int corner, float cornerX, float cornerY, float startX,
            float startY, float startAngle) {
        mPath.reset();
        mPath.moveTo(cornerX, cornerY);
        mPath.lineTo(startX, startY);
        mPath.arcTo(mArc, startAngle, -90f);
        mPath.close();
        mPaint.setColor(mColors[corner]);
        canvas.drawPath(mPath, mPaint);
    }
}

/*
 * Draws a circular seek bar as a background arc, an optional overlap segment, a progress arc, a
 * thumb and two effect images, and maps an integer value between the minimum and maximum onto a
 * sweep angle in degrees. Drags on the thumb, mouse wheel, rotary bezel, accessibility actions and
 * setProgress all pass through updateProgress. That method clamps the value, notifies the
 * listener, works out the sweep, and then animates it through VISUAL_PROGRESS or sets it directly
 * before scheduling an accessibility event. updateDualColorMode swaps the thumb and progress
 * colours once the value passes the overlap point. onMeasure has to run before drawing or touch
 * handling, because only it sizes mArcRect.
 */
package androidx.seekbar.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

public class SeslwCircularSeekBar extends View {
    /**
     * Delay in milliseconds before TYPE_VIEW_SELECTED is sent; each new update reschedules it, so
     * a burst of changes yields one event.
     */
    private static final int TIMEOUT_SEND_ACCESSIBILITY_EVENT = 200;
    private static final String TAG = "SeslwCircularSeekBar";
    /**
     * Passed unchanged to performHapticFeedback as the feedback constant for each bezel step that
     * can still move the value.
     */
    private static final int BEZEL_HAPTIC_PATTERN_INDEX = 102;
    /**
     * Interpolator for the animated sweep changes started in updateProgress.
     */
    public static final Interpolator SINE_OUT_60 = new PathInterpolator(0.17f, 0.17f, 0.4f, 1.0f);
    /**
     * onDraw draws the left effect image only while the drawn sweep is at or below this many
     * degrees.
     */
    private static final int LEFT_SHADOW_EFFECT_MAX_ANGLE = 345;

    private RectF mArcRect;
    private Paint mArcPaint;
    private int mArcWidth;
    /**
     * Sweep currently drawn, in degrees; during an animation it lags behind mProgress, and onDraw
     * reads it for the progress arc end, the thumb position and the effect rotation.
     */
    private float mProgressSweep;
    private boolean mLargeFont;

    private Paint mProgressPaint;
    private int mProgressWidth;
    /**
     * Value at which the dual-colour mode starts; -1 turns off the overlap segment and the colour
     * switching.
     */
    private int mOverlapPoint;
    private int mMax;
    private int mMin;
    /**
     * Second floor applied after mMin; updateProgress and init never leave the value below it.
     */
    private int mLimitedMin;
    private int mProgress;
    private int mStartAngle;
    private int mSweepAngle;
    private int mRotation;
    /**
     * Canvas angles start at 3 o'clock, so -90 moves the arc start to 12 o'clock.
     */
    private final int mAngleOffset;
    private boolean mRoundedEdges;
    private boolean mClockwise;
    private boolean mIsDragging;
    private boolean mIsDraggingForSliding;
    private int mScaledTouchSlop;
    /**
     * X of the last accepted touch in the upper half of the ring, or 0 when there is no reference;
     * isProgressUpdatable compares new moves against it.
     */
    private float mPreTouchX;
    private float mTouchDownX;
    private float mTouchDownY;
    private int mOverlapActivatedProgressColor;
    private int mOverlapNormalProgressColor;
    private ColorStateList mOverlapActivatedThumbColor;
    private Drawable mThumb;
    private Drawable mMaxEffectImage;
    private Drawable mMaxEffectLeft;
    private boolean mIsStateChanged;
    private boolean mHasThumbTint;
    private ColorStateList mThumbTintList;
    /**
     * updateProgress ignores this value completely: no clamping, no listener call, no redraw.
     */
    private static int INVALID_PROGRESS_VALUE = -1;
    private OnSeslwCircularSeekBarChangeListener mOnSeslwCircularSeekBarChangeListener;
    private Paint mOverlapBackgroundPaint;
    private int mDefaultActivatedProgressColor;
    private int mDefaultNormalProgressColor;
    private ColorStateList mDefaultActivatedThumbColor;
    ValueAnimator mPressedAnimator;
    ValueAnimator mReleasedAnimator;
    private AccessibilityEventSender mAccessibilityEventSender;

    /**
     * Each animation frame goes through setValue, which also reruns the dual-colour check and
     * requests a redraw.
     */
    private final FloatProperty<SeslwCircularSeekBar> VISUAL_PROGRESS = new FloatProperty<SeslwCircularSeekBar>("visual_progress") {
        @Override
        public Float get(SeslwCircularSeekBar object) {
            return object.mProgressSweep;
        }

        @Override
        public void setValue(SeslwCircularSeekBar object, float value) {
            object.mProgressSweep = value;
            updateDualColorMode();
            invalidate();
        }
    };

    /**
     * Posted with a delay by scheduleAccessibilityEventSender and removed again on detach.
     */
    private class AccessibilityEventSender implements Runnable {
        private AccessibilityEventSender() {
        }

        @Override
        public void run() {
            SeslwCircularSeekBar.this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }

    /**
     * Called from updateProgress for each value it accepts, including programmatic ones with
     * fromUser false and repeats of the same value.
     */
    public interface OnSeslwCircularSeekBarChangeListener {
        void onProgressChanged(SeslwCircularSeekBar seekBar, int progress, boolean fromUser);
    }

    // Accepts a new value only if it follows the drag direction and does not jump across most of the range.
    private boolean isProgressUpdatable(MotionEvent motionEvent, int newProgress) {
        // Worked example with min 0 and max 10: the limit is (10*3)/4 = 7 in integer maths, so a
        // rightward move from 2 to 8 passes (difference 6), but 1 to 9 fails (difference 8). Equal
        // x values never pass.
        if (mClockwise) {
            if ((mPreTouchX < motionEvent.getX()) && ((newProgress >= getProgress()) && ((newProgress - getProgress()) < ((mMax - mMin) * 3) / 4))) {
                return true;
            } else {
                return (mPreTouchX > motionEvent.getX()) && ((newProgress <= getProgress()) && ((getProgress() - newProgress) < ((mMax - mMin) * 3) / 4));
            }
        } else if ((mPreTouchX < motionEvent.getX()) && ((newProgress <= getProgress()) && ((getProgress() - newProgress) < ((mMax - mMin) * 3) / 4))) {
            return true;
        } else {
            return (mPreTouchX > motionEvent.getX()) && ((newProgress >= getProgress()) && ((newProgress - getProgress()) < ((mMax - mMin) * 3) / 4));
        }
    }

    private void applyThumbTint() {
        if (mThumb != null && mHasThumbTint) {
            // mutate gives the thumb its own drawable state, so the tint does not carry over to
            // other drawables loaded from the same resource.
            mThumb = mThumb.mutate();
            if (mHasThumbTint) {
                DrawableCompat.setTintList(mThumb, mThumbTintList);
            }
            if (mThumb.isStateful()) {
                mThumb.setState(getDrawableState());
            }
        }
    }

    public SeslwCircularSeekBar(Context context) {
        this(context, null);
    }

    public SeslwCircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The fields get their defaults before init, because init reads them back as fallbacks for
     * missing attributes; mArcRect stays empty until onMeasure.
     */
    public SeslwCircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mAngleOffset = -90;
        this.mLargeFont = false;
        this.mOverlapPoint = -1;
        this.mIsStateChanged = false;
        this.mMax = 10;
        this.mMin = 0;
        this.mLimitedMin = 0;
        this.mProgress = 0;
        this.mStartAngle = 0;
        this.mSweepAngle = 360;
        this.mRotation = 0;
        this.mRoundedEdges = false;
        this.mClockwise = true;
        this.mIsDraggingForSliding = false;
        this.mHasThumbTint = false;
        this.mThumbTintList = null;
        this.mProgressSweep = 0.0f;
        this.mArcRect = new RectF();
        init(context, attrs, defStyleAttr);
    }

    /**
     * A single empty state set matches every state, so the list yields this colour whatever the
     * view's state.
     */
    private ColorStateList colorToColorStateList(int color) {
        return new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        int progressColor;
        int arcColor;
        Log.d(TAG, "Initialising SeslwCircularSeekBar");
        Resources res = getResources();
        float density = context.getResources().getDisplayMetrics().density;
        mThumb = getResources().getDrawable(R.drawable.seslw_seekbar_thumb);
        mMaxEffectImage = getResources().getDrawable(R.drawable.seslw_slider_input_max_effect);
        mMaxEffectLeft = getResources().getDrawable(R.drawable.seslw_slider_input_max_effect_left);
        setFocusableInTouchMode(true);
        int defaultArcColor = res.getColor(R.color.seslw_normal_seekbar_color, context.getTheme());
        int defaultProgressColor = res.getColor(R.color.seslw_seekbar_color, context.getTheme());
        int defaultThumbColor = res.getColor(R.color.seslw_seekbar_thumb_color, context.getTheme());
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mProgressWidth = getResources().getDimensionPixelSize(R.dimen.seslw_seekbar_width);
        mArcWidth = getResources().getDimensionPixelSize(R.dimen.seslw_seekbar_width);
        mOverlapActivatedThumbColor = colorToColorStateList(res.getColor(R.color.seslw_seekbar_overlap_thumb_color));
        mOverlapActivatedProgressColor = res.getColor(R.color.seslw_seekbar_overlap_color);
        mOverlapNormalProgressColor = res.getColor(R.color.seslw_seekbar_overlap_bg_color);
        // With no attributes the thumb tint list stays null and mHasThumbTint stays false, so
        // applyThumbTint does nothing until a tint setter is called.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeslwCircularSeekBar, defStyleAttr, 0);
            arcColor = a.getColor(R.styleable.SeslwCircularSeekBar_seekBarArcColor, defaultArcColor);
            progressColor = a.getColor(R.styleable.SeslwCircularSeekBar_seekBarColor, defaultProgressColor);
            if (a.hasValue(R.styleable.SeslwCircularSeekBar_seekBarThumbColor)) {
                mThumbTintList = colorToColorStateList(a.getColor(R.styleable.SeslwCircularSeekBar_seekBarThumbColor, defaultThumbColor));
                mHasThumbTint = true;
            }
            // Null here means the thumb colour attribute was absent; the resource default then
            // becomes the colour that dual-colour mode restores.
            if (mThumbTintList == null) {
                mDefaultActivatedThumbColor = colorToColorStateList(defaultThumbColor);
            } else {
                mDefaultActivatedThumbColor = mThumbTintList;
                mThumb.setTintList(mThumbTintList);
            }
            mMax = a.getInteger(R.styleable.SeslwCircularSeekBar_seekBarMax, mMax);
            mMin = a.getInteger(R.styleable.SeslwCircularSeekBar_seekBarMin, mMin);
            mLimitedMin = a.getInteger(R.styleable.SeslwCircularSeekBar_seekBarLimitedMin, mLimitedMin);
            mProgress = a.getInteger(R.styleable.SeslwCircularSeekBar_seekBar, mProgress);
            mProgressWidth = (int) a.getDimension(R.styleable.SeslwCircularSeekBar_seekBarWidth, mProgressWidth);
            mArcWidth = (int) a.getDimension(R.styleable.SeslwCircularSeekBar_seekBarArcWidth, mArcWidth);
            mStartAngle = a.getInt(R.styleable.SeslwCircularSeekBar_seekBarStartAngle, mStartAngle);
            mSweepAngle = a.getInt(R.styleable.SeslwCircularSeekBar_seekBarSweepAngle, mSweepAngle);
            mRotation = a.getInt(R.styleable.SeslwCircularSeekBar_seekBarRotation, mRotation);
            mRoundedEdges = a.getBoolean(R.styleable.SeslwCircularSeekBar_seekBarRoundEdges, mRoundedEdges);
            mClockwise = a.getBoolean(R.styleable.SeslwCircularSeekBar_seekBarClockwise, mClockwise);
            mDefaultNormalProgressColor = arcColor;
            mDefaultActivatedProgressColor = progressColor;
            a.recycle();
        } else {
            progressColor = defaultProgressColor;
            arcColor = defaultArcColor;
            mDefaultActivatedThumbColor = colorToColorStateList(defaultThumbColor);
            mDefaultNormalProgressColor = arcColor;
            mDefaultActivatedProgressColor = progressColor;
        }
        // Clamps run maximum first, then minimum, then mLimitedMin, so a later floor overrides an
        // earlier bound.
        mProgress = mProgress > mMax ? mMax : mProgress;
        mProgress = mProgress < mMin ? mMin : mProgress;
        mProgress = mProgress < mLimitedMin ? mLimitedMin : mProgress;
        // The sweep is kept between 0 and 360 degrees.
        mSweepAngle = mSweepAngle > 360 ? 360 : mSweepAngle;
        mSweepAngle = mSweepAngle < 0 ? 0 : mSweepAngle;
        // Example with min 0, max 10, progress 4 and sweep 360: clockwise gives 144 degrees,
        // counterclockwise (10-4)/10*360 = 216 degrees, the unfilled share.
        mProgressSweep = mClockwise ? (((float) (mProgress - mMin)) / ((float) (mMax - mMin))) * ((float) mSweepAngle) : (((float) (mMax - mProgress)) / ((float) (mMax - mMin))) * ((float) mSweepAngle);
        // A start angle above 360 resets to 0 rather than wrapping.
        mStartAngle = mStartAngle > 360 ? 0 : mStartAngle;
        mStartAngle = mStartAngle < 0 ? 0 : mStartAngle;
        mArcPaint = new Paint();
        mArcPaint.setColor(arcColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
        mProgressPaint = new Paint();
        mProgressPaint.setColor(progressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressWidth);
        // The progress paint always gets round caps; the arc and overlap paints get them only when
        // rounded edges are on.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mOverlapBackgroundPaint = new Paint();
        mOverlapBackgroundPaint.setColor(mOverlapNormalProgressColor);
        mOverlapBackgroundPaint.setAntiAlias(true);
        mOverlapBackgroundPaint.setStyle(Paint.Style.STROKE);
        mOverlapBackgroundPaint.setStrokeWidth(mArcWidth);
        if (mRoundedEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
            mOverlapBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    @Override
    protected void drawableStateChanged() {
        // With the view disabled the thumb tint is cleared; once enabled it is restored and the
        // overlap colours are checked again.
        super.drawableStateChanged();
        if (mThumb != null) {
            if (!isEnabled()) {
                mThumb.setTintList(null);
            } else {
                mThumb.setTintList(mThumbTintList);
                updateDualColorMode();
            }
        }
        // Disabled views draw at 30% opacity, so 255 becomes 76. The progress alpha is set
        // absolutely, while the arc and overlap alphas scale the alphas of their colours.
        float alphaScale = isEnabled() ? 1.0f : 0.3f;
        mArcPaint.setAlpha((int) (((float) Color.alpha(mDefaultNormalProgressColor)) * alphaScale));
        mProgressPaint.setAlpha((int) (255.0f * alphaScale));
        mOverlapBackgroundPaint.setAlpha((int) (((float) Color.alpha(mOverlapNormalProgressColor)) * alphaScale));
        // setState returns true only when the new state changes the drawable's look, so the redraw
        // is skipped otherwise.
        if (mThumb != null && mThumb.isStateful() && mThumb.setState(getDrawableState())) {
            invalidateDrawable(mThumb);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are drawn from back to front: background arc, overlap segment, progress arc,
        // thumb, effect images. Example: start 0 and rotation 0 give -90, which is 12 o'clock.
        int arcStart = ((mStartAngle + mAngleOffset) + mRotation);
        canvas.drawArc(mArcRect, (float) arcStart, (float) mSweepAngle, false, mArcPaint);
        if (mOverlapPoint != -1) {
            // Integer maths: overlap 6, min 0, max 10, sweep 360 give 216 degrees, so clockwise
            // mode shades from -90+216 = 126 for the remaining 144 degrees.
            int overlapSeekPositions = ((mOverlapPoint - mMin) * mSweepAngle) / (mMax - mMin);
            if (mClockwise) {
                canvas.drawArc(mArcRect, (float) (arcStart + overlapSeekPositions), (float) (mSweepAngle - overlapSeekPositions), false, mOverlapBackgroundPaint);
            } else {
                // Counterclockwise mode shades from the start for the sweep minus the overlap
                // offset.
                canvas.drawArc(mArcRect, (float) arcStart, (float) (mSweepAngle - overlapSeekPositions), false, mOverlapBackgroundPaint);
            }
        }
        if (mClockwise) {
            canvas.drawArc(mArcRect, (float) arcStart, mProgressSweep, false, mProgressPaint);
        } else {
            // The counterclockwise fill starts at the sweep minus a fixed 90 and runs to the end.
            // Example: sweep 216 (progress 4 of 10) gives a start of 126 and a length of 144,
            // ending at 12 o'clock.
            canvas.drawArc(mArcRect, mProgressSweep - 90.0f, ((float) mSweepAngle) - mProgressSweep, false, mProgressPaint);
        }
        int thumbHalfHeight = mThumb.getIntrinsicHeight() / 2;
        // Converts the clockwise-from-top sweep into a mathematical angle counterclockwise from 3
        // o'clock. Example: sweep 144 gives -54, then 306, so cos is positive and sin negative,
        // and with y subtracted the thumb sits lower right.
        float thumbAngle = 90.0f - mProgressSweep;
        if (thumbAngle < 0.0f) {
            thumbAngle += 360.0f;
        }
        float progressThumbX = (float) (((double) mArcRect.centerX()) + (((double) ((mArcRect.right - mArcRect.left) / 2.0f)) * Math.cos((Math.PI * thumbAngle) / 180.0d)));
        float progressThumbY = (float) (((double) mArcRect.centerY()) - (((double) ((mArcRect.right - mArcRect.left) / 2.0f)) * Math.sin((Math.PI * thumbAngle) / 180.0d)));
        // The bounds are a square that uses half the intrinsic height on both axes, centred on the
        // arc point.
        mThumb.setBounds(((int) progressThumbX) - thumbHalfHeight, ((int) progressThumbY) - thumbHalfHeight, ((int) progressThumbX) + thumbHalfHeight, ((int) progressThumbY) + thumbHalfHeight);
        mThumb.draw(canvas);
        // Both effect images sit centred above the arc top, raised by half the thumb height; they
        // are half their intrinsic width wide and half their intrinsic height tall.
        int effectHalfWidth = mMaxEffectImage.getIntrinsicWidth() / 2;
        int effectHalfHeight = mMaxEffectImage.getIntrinsicHeight() / 2;
        // The left image is drawn unrotated at the top, before the canvas is rotated.
        if (mProgressSweep <= LEFT_SHADOW_EFFECT_MAX_ANGLE) {
            mMaxEffectLeft.setBounds((int) ((this.mArcRect.centerX() - ((float) (effectHalfWidth / 2))) - 0.0f), (int) ((this.mArcRect.top - ((float) thumbHalfHeight)) - 0.0f), (int) (this.mArcRect.centerX() + ((float) (effectHalfWidth / 2)) + 0.0f), (int) (((this.mArcRect.top - ((float) thumbHalfHeight)) - 0.0f) + ((float) effectHalfHeight)));
            mMaxEffectLeft.draw(canvas);
        }
        mMaxEffectImage.setBounds((int) ((mArcRect.centerX() - ((float) (effectHalfWidth / 2))) - 0.0f), (int) ((mArcRect.top - ((float) thumbHalfHeight)) - 0.0f), (int) (mArcRect.centerX() + ((float) (effectHalfWidth / 2)) + 0.0f), (int) (((mArcRect.top - ((float) thumbHalfHeight)) - 0.0f) + ((float) effectHalfHeight)));
        // Rotation around the centre by the sweep makes the main effect image follow the thumb; it
        // comes last, so nothing else drawn here is rotated.
        canvas.rotate(mProgressSweep, mArcRect.centerX(), mArcRect.centerY());
        mMaxEffectImage.draw(canvas);
    }

    private void scheduleAccessibilityEventSender() {
        // Removing the pending sender before posting again coalesces rapid updates into one event
        // 200 ms after the last one.
        if (mAccessibilityEventSender == null) {
            mAccessibilityEventSender = new AccessibilityEventSender();
        } else {
            removeCallbacks(mAccessibilityEventSender);
        }
        postDelayed(mAccessibilityEventSender, TIMEOUT_SEND_ACCESSIBILITY_EVENT);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // The item count is the range width, while the index is the raw value and is not offset by
        // mMin.
        event.setItemCount(mMax - mMin);
        event.setCurrentItemIndex(mProgress);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reporting the platform SeekBar class name lets accessibility services treat this view as
        // a seek bar.
        return SeekBar.class.getName();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, (float) getMin(), (float) getMax(), (float) getProgress()));
        // A scroll action is offered only in a direction that still has room, and only while the
        // view is enabled.
        if (isEnabled()) {
            int progress = getProgress();
            if (progress > getMin()) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            }
            if (progress < getMax()) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumHeight = getSuggestedMinimumHeight();
        int minimumWidth = getSuggestedMinimumWidth();
        int desiredWidth = View.getDefaultSize(minimumWidth, widthMeasureSpec);
        int desiredHeight = View.getDefaultSize(minimumHeight, heightMeasureSpec);
        int radius = getResources().getDimensionPixelSize(R.dimen.seslw_seebar_radius);
        int width = Math.min(desiredWidth, desiredHeight);
        mArcRect.set((float) ((width / 2) - radius), (float) ((width / 2) - radius), (float) ((width / 2) + radius), (float) ((width / 2) + radius));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse wheel: a positive vertical scroll lowers the value and a negative one raises it.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                float yAxis = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (yAxis > 0.0f) {
                    updateProgress(getProgress() - 1, true, true);
                    return true;
                } else if (yAxis < 0.0f) {
                    updateProgress(getProgress() + 1, true, true);
                    return true;
                }
            } else if ((event.getSource() & InputDevice.SOURCE_ROTARY_ENCODER) != 0) {
                // Rotary bezel input
                float rotationAngle = event.getAxisValue(MotionEvent.AXIS_SCROLL);
                if (rotationAngle > 0.0f) {
                    // The effective floor is the larger of mMin and mLimitedMin; at the floor the
                    // haptic is skipped, while the clamped update still runs.
                    if (getProgress() != (mMin <= mLimitedMin ? mLimitedMin : mMin)) {
                        performHapticFeedback(BEZEL_HAPTIC_PATTERN_INDEX);
                    }
                    updateProgress(getProgress() - 1, true, true);
                    return true;
                } else if (rotationAngle < 0.0f) {
                    // At the maximum the haptic is skipped, and updateProgress clamps the +1 back
                    // to the maximum.
                    if (getProgress() != mMax) {
                        performHapticFeedback(BEZEL_HAPTIC_PATTERN_INDEX);
                    }
                    updateProgress(getProgress() + 1, true, true);
                    return true;
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Standard actions go to super first; only unhandled scroll actions step the value here.
        if (super.performAccessibilityAction(action, arguments)) {
            return true;
        }
        if (isEnabled()) {
            if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                return false;
            }
            int offset;
            // Step is 5% of the range, rounded, and at least 1. Example: range 100 gives 5, range
            // 30 gives round(1.5) = 2, range 10 gives round(0.5) = 1.
            int step = Math.max(1, Math.round(((float) (getMax() - getMin())) / 20.0f));
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                offset = -step;
            } else {
                offset = step;
            }
            int newProgress = getProgress() + offset;
            if (newProgress == mProgress) {
                return false;
            }
            updateProgress(newProgress, true, true);
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending event so the runnable does not fire after the view leaves its window.
        if (mAccessibilityEventSender != null) {
            removeCallbacks(mAccessibilityEventSender);
        }
        super.onDetachedFromWindow();
    }

    private void attemptClaimDrag() {
        // Stops ancestors such as scrolling containers from taking over the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX() - mArcRect.centerX();
        // Y is flipped so that positive values point upward from the arc centre.
        float y = mArcRect.centerY() - event.getY();
        float radius = (mArcRect.right - mArcRect.left) / 2.0f;
        float xyDistance = (float) Math.sqrt(Math.pow(x, 2.0d) + Math.pow(y, 2.0d));
        int touchAreaRadius = getResources().getDimensionPixelSize(R.dimen.seslw_seekbar_touch_area_radius);
        // The touch must lie within touchAreaRadius of the arc radius, inside or outside.
        boolean outOfTouchRange = !(xyDistance <= radius + ((float) touchAreaRadius) && xyDistance >= radius - ((float) touchAreaRadius));
        // atan2 with x and y swapped measures clockwise from 12 o'clock: a touch straight right
        // gives 90, straight down 180, straight left -90, which becomes 270 below.
        float touchAngle = (float) (((Math.atan2(x, y) / Math.PI) * 180.0d) % 360.0d);
        if (touchAngle < 0.0f) {
            touchAngle += 360.0f;
        }
        int newProgress;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN /*0*/:
                // Hit box is a square of side twice touchAreaRadius around the thumb bounds set by
                // the last onDraw.
                Rect thumbBounds = new Rect();
                int thumbCenterX = mThumb.getBounds().centerX();
                int thumbCenterY = mThumb.getBounds().centerY();
                thumbBounds.set(thumbCenterX - touchAreaRadius, thumbCenterY - touchAreaRadius, thumbCenterX + touchAreaRadius, thumbCenterY + touchAreaRadius);
                if (!outOfTouchRange && thumbBounds.contains((int) event.getX(), (int) event.getY())) {
                    // Only touches in the upper half keep an x reference; 0 means no direction
                    // check on the next move.
                    mPreTouchX = y > 0.0f ? event.getX() : 0.0f;
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();
                    mIsDragging = true;
                    mIsDraggingForSliding = false;
                    attemptClaimDrag();
                }
                // Returns true even when the thumb was missed, so the rest of the gesture still
                // arrives here.
                return true;
            case MotionEvent.ACTION_UP /*1*/:
                if (mIsDraggingForSliding) {
                    // After a slide the final value comes from the drawn sweep, not the finger
                    // angle. Example: sweep 147, min 0, max 10, clockwise gives round(4.08) = 4.
                    touchAngle = mProgressSweep;
                }
                newProgress = mClockwise ? Math.round((touchAngle / 360.0f) * ((float) (mMax - mMin))) + mMin : Math.round(((360.0f - touchAngle) / 360.0f) * ((float) (mMax - mMin))) + mMin;
                // A tap with no movement changes nothing.
                if (mIsDraggingForSliding) {
                    updateProgress(newProgress, true, true);
                }
                mIsDragging = false;
                mIsDraggingForSliding = false;
                setPressed(false);
                break;
            case MotionEvent.ACTION_MOVE /*2*/:
                if (mIsDragging) {
                    // Leaving the ring band pauses updates but keeps mIsDragging, so moving back
                    // into the band resumes the drag.
                    if (outOfTouchRange) {
                        setPressed(false);
                        return true;
                    }
                    mIsDraggingForSliding = true;
                    setPressed(true);
                    trackTouchEvent(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL /*3*/:
                // Cancel ends the drag and the pressed state without committing a value.
                if (mIsDragging) {
                    mIsDragging = false;
                }
                mIsDraggingForSliding = false;
                setPressed(false);
                break;
        }
        return true;
    }

    public int getProgress() {
        return mProgress;
    }

    private void updateProgress(int progress, boolean fromUser, boolean animate) {
        updateProgress(progress, fromUser, animate, -1.0f);
    }

    private int getAnimationDuration(float newSweepAngle) {
        // Example durations: a change of 60 degrees takes 200 ms, 100 degrees 400 ms, 200 degrees
        // 600 ms, and anything above 270 degrees 800 ms.
        float diff = Math.abs(mProgressSweep - newSweepAngle);
        return diff <= 90.0f ? 200 : diff <= 180.0f ? 400 : diff <= 270.0f ? 600 : 800;
    }

    /**
     * A negative sweep means compute it from the value; touch tracking passes the raw finger
     * angle, so the arc follows the finger instead of jumping between steps.
     */
    private void updateProgress(int progress, boolean fromUser, boolean animate, float sweep) {
        if (progress != INVALID_PROGRESS_VALUE) {
            if (progress > mMax) {
                progress = mMax;
            }
            if (progress < mMin) {
                progress = mMin;
            }
            if (progress < mLimitedMin) {
                progress = mLimitedMin;
            }
            mProgress = progress;
            // The listener is called even when the clamped value equals the old one.
            if (mOnSeslwCircularSeekBarChangeListener != null) {
                mOnSeslwCircularSeekBarChangeListener.onProgressChanged(this, progress, fromUser);
            }
            // At the mLimitedMin floor a passed angle is discarded, so the arc stops at the floor
            // position rather than following the finger below it.
            if (sweep < 0.0f || progress == mLimitedMin) {
                // Example: min 0, max 10, sweep 360, progress 3 gives 108 degrees clockwise or 252
                // counterclockwise.
                sweep = mClockwise ? (((float) (mProgress - mMin)) / ((float) (mMax - mMin))) * ((float) mSweepAngle) : (((float) (mMax - mProgress)) / ((float) (mMax - mMin))) * ((float) mSweepAngle);
            }
            if (animate) {
                ObjectAnimator seekbarAnimator = ObjectAnimator.ofFloat(this, VISUAL_PROGRESS, new float[]{sweep});
                // Auto-cancel ends any running animator on the same target and property, so a new
                // update replaces an animation in progress.
                seekbarAnimator.setAutoCancel(true);
                seekbarAnimator.setDuration(getAnimationDuration(sweep));
                seekbarAnimator.setInterpolator(SINE_OUT_60);
                seekbarAnimator.start();
            } else {
                mProgressSweep = sweep;
                updateDualColorMode();
                invalidate();
            }
            // The accessibility event is only scheduled while an accessibility service is enabled.
            if (((AccessibilityManager) getContext().getSystemService("accessibility")).isEnabled()) {
                scheduleAccessibilityEventSender();
            }
        }
    }

    public void setProgress(int progress) {
        // Programmatic changes report fromUser false and are not animated unless asked.
        setProgress(progress, false);
    }

    public void setProgress(int progress, boolean animate) {
        updateProgress(progress, false, animate);
    }

    private void updateDualColorMode() {
        // Both positions scale by the same factor, so clockwise mode switches when progress
        // reaches the overlap point and counterclockwise mode when it is at or below it. Example:
        // max 10, overlap 6, sweep 360, progress 7 gives 252 against 216, so the overlap colours
        // apply.
        if (mOverlapPoint != -1) {
            float currentPos;
            float overlapStartPos;
            if (mClockwise) {
                // Because mProgress is read here instead of mProgressSweep, the colours switch as
                // soon as the value changes, not when the animated arc reaches the point.
                currentPos = (((float) getProgress()) * 1.0f) / ((float) mMax);
                currentPos *= (float) mSweepAngle;
                overlapStartPos = (((float) mOverlapPoint) * 1.0f) / ((float) mMax);
                overlapStartPos *= (float) mSweepAngle;
            } else {
                currentPos = (((float) (mMax - getProgress())) * 1.0f) / ((float) mMax);
                currentPos *= (float) mSweepAngle;
                overlapStartPos = (((float) (mMax - mOverlapPoint)) * 1.0f) / ((float) mMax);
                overlapStartPos *= (float) mSweepAngle;
            }
            if (!mLargeFont) {
                if (currentPos >= overlapStartPos) {
                    // The overlap tint setter leaves mDefaultActivatedThumbColor alone, so the
                    // default can be restored below.
                    setSeekbarOverlapTintList(mOverlapActivatedThumbColor);
                    mProgressPaint.setColor(mOverlapActivatedProgressColor);
                    invalidate();
                } else {
                    setSeekbarTintList(mDefaultActivatedThumbColor);
                    setProgressColor(mDefaultActivatedProgressColor);
                }
            }
        }
    }

    public void setMax(int max) {
        // Only stores the value; the current progress and sweep stay as they are until the next
        // updateProgress, and no redraw is requested.
        mMax = max;
    }

    private void trackTouchEvent(MotionEvent event) {
        // The angle is measured clockwise from 12 o'clock, as in onTouchEvent, and passed on as
        // the sweep so the arc follows the finger exactly.
        float x = event.getX() - mArcRect.centerX();
        float y = mArcRect.centerY() - event.getY();
        float angle = (float) (((Math.atan2(x, y) / Math.PI) * 180.0d) % 360.0d);
        angle = angle < 0.0f ? angle + 360.0f : angle;
        int newProgress = (mClockwise ? Math.round((angle / 360.0f) * ((float) (mMax - mMin))) : Math.round(((360.0f - angle) / 360.0f) * ((float) (mMax - mMin)))) + mMin;
        // In the lower half any value is accepted and the reference is cleared. In the upper half
        // the value must pass isProgressUpdatable, which blocks wrapping across 12 o'clock.
        // Example: clockwise at 9 of 10, a rightward move past the top maps to 0 and is rejected.
        if (mPreTouchX != 0.0f) {
            if (y < 0.0f) {
                updateProgress(newProgress, true, false, angle);
                mPreTouchX = 0.0f;
            } else if (isProgressUpdatable(event, newProgress)) {
                updateProgress(newProgress, true, false, angle);
                mPreTouchX = y > 0.0f ? event.getX() : 0.0f;
            }
        } else {
            // Without a reference the move is accepted, and a new reference is stored if the touch
            // is in the upper half.
            updateProgress(newProgress, true, false, angle);
            mPreTouchX = y > 0.0f ? event.getX() : 0.0f;
        }
    }

    public int getMax() {
        return mMax;
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        mMin = min;
    }

    /**
     * This colour also becomes the default that dual-colour mode restores below the overlap point.
     */
    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
        mDefaultActivatedProgressColor = color;
    }

    public int getProgressColor() {
        return mProgressPaint.getColor();
    }

    public void setProgressWidth(int width) {
        mProgressWidth = width;
        mProgressPaint.setStrokeWidth(width);
    }

    public int getProgressWidth() {
        return mProgressWidth;
    }

    public void setArcWidth(int width) {
        mArcWidth = width;
        mArcPaint.setStrokeWidth(width);
    }

    public int getArcWidth() {
        return mArcWidth;
    }

    /**
     * This colour also feeds the alpha that drawableStateChanged scales for the background arc.
     */
    public void setArcColor(int color) {
        mArcPaint.setColor(color);
        invalidate();
        mDefaultNormalProgressColor = color;
    }

    public int getArcColor() {
        return mArcPaint.getColor();
    }

    public void setStartAngle(int startAngle) {
        // The start angle, sweep angle, rotation and direction setters only store values; they do
        // not clamp, recompute the sweep or request a redraw.
        mStartAngle = startAngle;
    }

    public void setSweepAngle(int sweepAngle) {
        mSweepAngle = sweepAngle;
    }

    public int getStartAngle() {
        return mStartAngle;
    }

    public int getSweepAngle() {
        return mSweepAngle;
    }

    public void setRoundedEdges(boolean isEnabled) {
        // Only the arc and progress paints change; square caps extend each end by half the stroke
        // width.
        mRoundedEdges = isEnabled;
        if (mRoundedEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
            return;
        }
        mArcPaint.setStrokeCap(Paint.Cap.SQUARE);
        mProgressPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    public void setArcRotation(int rotation) {
        mRotation = rotation;
    }

    public int getArcRotation() {
        return mRotation;
    }

    public void setClockwise(boolean isClockwise) {
        // mProgressSweep is not recomputed, so the arc keeps the old direction's sweep until the
        // next updateProgress.
        mClockwise = isClockwise;
    }

    public boolean isClockwise() {
        return mClockwise;
    }

    public void setOnSeslwCircularSeekBarChangeListener(OnSeslwCircularSeekBarChangeListener listener) {
        mOnSeslwCircularSeekBarChangeListener = listener;
    }

    /**
     * Recolours the progress arc to the tint's default colour and makes the tint the default thumb
     * colour restored by dual-colour mode.
     */
    public void setSeekbarTintList(@Nullable ColorStateList tint) {
        mThumbTintList = tint;
        mHasThumbTint = true;
        applyThumbTint();
        mProgressPaint.setColor(mThumbTintList.getDefaultColor());
        mDefaultActivatedThumbColor = tint;
    }

    private void setSeekbarOverlapTintList(@Nullable ColorStateList tint) {
        mThumbTintList = tint;
        mHasThumbTint = true;
        mProgressPaint.setColor(mThumbTintList.getDefaultColor());
        applyThumbTint();
    }

    public void setThumbColor(int color) {
        mThumbTintList = colorToColorStateList(color);
        mHasThumbTint = true;
        applyThumbTint();
    }

    public int getThumbColor() {
        // Falls back to the default thumb colour when no tint list is set.
        return (mThumbTintList != null ? mThumbTintList : mDefaultActivatedThumbColor).getDefaultColor();
    }

    public void setOverlapPointForDualColor(int point) {
        // Points at or above the maximum are ignored; -1 turns dual-colour mode off and restores
        // the default thumb and progress colours.
        if (point >= getMax()) {
            return;
        }
        mOverlapPoint = point;
        if (mOverlapPoint == -1) {
            setSeekbarTintList(mDefaultActivatedThumbColor);
            setProgressColor(mDefaultActivatedProgressColor);
        } else {
            updateDualColorMode();
        }
        invalidate();
    }
}

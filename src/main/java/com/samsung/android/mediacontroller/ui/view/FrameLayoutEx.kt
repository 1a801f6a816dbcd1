/*
 * Draws a frame layout whose content can be clipped to a rounded rectangle and framed by a stroke
 * and an outline, all read once from XML attributes in the constructor. The attributes build a
 * StrokeConfig, whose CornerConfig base turns the corner bit mask, radius and layout direction
 * into the eight-value radii array that every drawing helper shares. During drawing, draw clips
 * before the background is painted, and dispatchDraw clips, draws the children, then paints the
 * stroke and finally the outline on top.
 */
package com.samsung.android.mediacontroller.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import com.samsung.android.mediacontroller.R

class FrameLayoutEx @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Stays null when no attributes are given, so every drawing helper returns at once and the
     * view draws like a plain FrameLayout.
     */
    private var border: StrokeConfig? = null

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutEx)
            val clip = typedArray.getBoolean(R.styleable.FrameLayoutEx_clipContent, false)
            // The default 0x0F sets all four corner bits, so every corner is rounded unless the
            // attribute narrows it.
            val corners = typedArray.getInt(R.styleable.FrameLayoutEx_roundedCorners, 0x0F)
            val cornerRadius = typedArray.getDimensionPixelSize(R.styleable.FrameLayoutEx_cornerRadius, 0)
            val roundedSize = typedArray.getDimensionPixelSize(R.styleable.FrameLayoutEx_roundedSize, 0)
            val strokeEnabled = typedArray.getBoolean(R.styleable.FrameLayoutEx_borderEnabled, false)
            // Default width is 1.5dp; dpToPx takes the resources' metrics until a display is
            // attached.
            val strokeWidth = typedArray.getDimensionPixelSize(R.styleable.FrameLayoutEx_borderWidth, dpToPx(1.5f).toInt())
            val strokeColor = typedArray.getColor(
                R.styleable.FrameLayoutEx_borderColor,
                getContext().getColor(R.color.item_background_color)
            )
            val outlineEnabled = typedArray.getBoolean(R.styleable.FrameLayoutEx_outlineEnabled, false)
            val outlineColor = typedArray.getColor(
                R.styleable.FrameLayoutEx_outlineColor,
                getContext().getColor(R.color.item_background_color)
            )
            typedArray.recycle()
            // A given size takes precedence: its half becomes the corner radius
            val radius = if (roundedSize > 0) roundedSize / 2 else cornerRadius
            // For example, a roundedSize of 48px gives radius 24 even if cornerRadius is also set.
            // The layout direction is sampled only here, so a later direction change does not
            // rebuild the radii.
            border = StrokeConfig(
                isClip = clip,
                radius = radius,
                corners = corners,
                strokeEnabled = strokeEnabled,
                strokeWidth = strokeWidth,
                strokeColor = strokeColor,
                layoutDirection = resources.configuration.layoutDirection,
                outlineEnabled = outlineEnabled,
                outlineColor = outlineColor
            )
        }
    }

    /**
     * Paints the border along the rounded path after the children are drawn, so it sits over them;
     * the CornerPathEffect radius equals the stroke width and rounds the joins of the path.
     */
    private fun drawStroke(canvas: Canvas) {
        border?.let {
            if (!it.isStrokeEnabled) {
                return
            }
            val strokePaint = Paint().apply {
                color = it.strokeColor
                strokeWidth = it.strokeWidth.toFloat()
                style = Paint.Style.STROKE
                isAntiAlias = true
                pathEffect = CornerPathEffect(it.strokeWidth.toFloat())
            }
            val strokePath = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
                    it.cornerRadii.radii,
                    Path.Direction.CW
                )
            }
            canvas.drawPath(strokePath, strokePaint)
        }
    }

    /**
     * Starts from a copy of the resources' metrics and, when the view is attached to a display,
     * overwrites it with that display's real metrics; at density 2.0, 1.5dp gives 3.0, which the
     * caller truncates to 3px.
     */
    private fun dpToPx(dp: Float): Float {
        val displayMetrics = DisplayMetrics().apply { setTo(resources.displayMetrics) }
        display?.getRealMetrics(displayMetrics)
        return dp * displayMetrics.density
    }

    /**
     * Draws a fixed 2px border in outlineColor only when clipping and the outline are both
     * enabled; it runs last in dispatchDraw, so it lies over the stroke.
     */
    private fun drawOutline(canvas: Canvas) {
        border?.let {
            if (!it.isClip || !it.isOutlineEnabled) {
                return
            }
            val outlinePath = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
                    it.cornerRadii.radii,
                    Path.Direction.CW
                )
            }
            val outlinePaint = Paint().apply {
                color = it.outlineColor
                isAntiAlias = true
                strokeWidth = 2f
                style = Paint.Style.STROKE
            }
            canvas.drawPath(outlinePath, outlinePaint)
        }
    }

    /**
     * Intersects the canvas clip with a rounded rectangle covering the whole canvas, so anything
     * drawn afterwards on this canvas is cut at the rounded corners; returns without clipping when
     * clipContent is false.
     */
    private fun clipRoundCanvas(canvas: Canvas) {
        border?.let {
            if (!it.isClip) {
                return
            }
            val path = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()),
                    it.cornerRadii.radii,
                    Path.Direction.CW
                )
            }
            canvas.clipPath(path)
        }
    }

    /**
     * Order matters: the clip must come before super.dispatchDraw so the children are trimmed, and
     * the stroke and outline come after so the children do not hide them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        clipRoundCanvas(canvas)
        super.dispatchDraw(canvas)
        drawStroke(canvas)
        drawOutline(canvas)
    }

    /**
     * Clipping before super.draw also trims the background, which View.draw paints before it calls
     * dispatchDraw.
     */
    override fun draw(canvas: Canvas) {
        clipRoundCanvas(canvas)
        super.draw(canvas)
    }

    /**
     * Holds the clip flag and radius and derives the per-corner radii once at construction; the
     * corner mask and layout direction are kept only for that derivation.
     */
    open class CornerConfig(
        val isClip: Boolean,
        val radius: Int,
        private val corners: Int,
        private val layoutDirection: Int
    ) {

        /**
         * Converts the bit mask into the array that Path.addRoundRect expects: x/y radius pairs
         * for top-left, top-right, bottom-right and bottom-left, in that order.
         */
        class CornerRadii(radius: Int, corners: Int, layoutDirection: Int) {
            /*
            1: Top-Left corner
            2: Bottom-Left corner
            4: Top-Right corner
            8: Bottom-Right corner
            */
            private var topLeft = 0
            private var topRight = 0
            private var bottomLeft = 0
            private var bottomRight = 0

            val radii: FloatArray

            init {
                corners.let {
                    if ((it and 0x01) != 0) {
                        topLeft = radius
                    }
                    if (it and 0x02 != 0) {
                        bottomLeft = radius
                    }
                    if (it and 0x04 != 0) {
                        topRight = radius
                    }
                    if (it and 0x08 != 0) {
                        bottomRight = radius
                    }
                }
                /*
                 * In RTL layout,
                 * left and right will be swapped on ui.
                 * Need to adjust corner radius for RTL
                 */
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // Swaps the top values; for example, mask 0x03 (top-left and bottom-left) in
                    // RTL ends with top-right and bottom-right rounded.
                    topLeft = topRight.also { topRight = topLeft }
                    // These three xors exchange bottomLeft and bottomRight without a temporary.
                    bottomLeft = bottomLeft xor bottomRight
                    bottomRight = bottomLeft xor bottomRight
                    bottomLeft = bottomLeft xor bottomRight
                }
                // Each radius appears twice because the x and y radii are equal, which gives
                // circular corners.
                radii = floatArrayOf(
                    topLeft.toFloat(),
                    topLeft.toFloat(),
                    topRight.toFloat(),
                    topRight.toFloat(),
                    bottomRight.toFloat(),
                    bottomRight.toFloat(),
                    bottomLeft.toFloat(),
                    bottomLeft.toFloat()
                )
            }
        }

        val cornerRadii = CornerRadii(radius, corners, layoutDirection)
    }

    /**
     * Adds the stroke and outline settings on top of the corner geometry and exposes the two flags
     * under is-prefixed names.
     */
    class StrokeConfig(
        isClip: Boolean,
        radius: Int,
        corners: Int,
        strokeEnabled: Boolean,
        val strokeWidth: Int,
        val strokeColor: Int,
        layoutDirection: Int,
        outlineEnabled: Boolean,
        val outlineColor: Int
    ) : CornerConfig(isClip, radius, corners, layoutDirection) {
        val isStrokeEnabled = strokeEnabled
        val isOutlineEnabled = outlineEnabled
    }
}

/*
 * Draws a divider along the bottom edge of each ordinary device row, except the last one, on top
 * of the children. The divider is inset horizontally on both sides and follows any vertical
 * translation of its row.
 */
package com.samsung.android.mediacontroller.ui.audio.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(
    private val divider: Drawable,
    private val inset: Int
) : RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        drawVertical(c, parent)
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        var left = 0
        var right: Int
        // save and restore keep the clip from affecting anything drawn on the canvas afterward.
        c.save()
        // With clipToPadding, drawing is limited to the padded area, also narrowed by the inset.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(
                left + inset, parent.paddingTop, right - inset,
                parent.height - parent.paddingBottom
            )
        } else {
            right = parent.width
        }
        // The inset applies in both branches; for example, width 400, padding 10 and inset 20 give
        // left 30 and right 370.
        left += inset
        right -= inset
        val bounds = Rect()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            if (holder is BaseDeviceViewHolder &&
                !holder.isSpecial &&
                !holder.isLastDevice
            ) { // Disable decoration for special items
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Rounds translationY to the nearest pixel so dividers move with animated rows; a
                // shift of 3.6 adds 4.
                val bottom: Int = bounds.bottom + (child.translationY + 0.5).toInt()
                // The divider sits inside the bottom of the decorated bounds, ending exactly at
                // that edge.
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
        c.restore()
    }
}

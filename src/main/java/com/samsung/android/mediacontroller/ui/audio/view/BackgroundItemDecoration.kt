/*
 * Fills the area behind each special row (header or footer) with one shared drawable before the
 * children are drawn. The footer's drawable is stretched down to the list's bottom edge.
 */
package com.samsung.android.mediacontroller.ui.audio.view

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

class BackgroundItemDecoration (
    private val background: Drawable
) : RecyclerView.ItemDecoration() {
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            if (holder is BaseDeviceViewHolder &&
                holder.isSpecial
            ) {
                // Extending the footer to parent.bottom covers any empty space below the last row.
                if (holder is AudioDeviceAdapter.FooterViewHolder) {
                    background.setBounds(child.left, child.top, child.right, parent.bottom)
                } else {
                    background.setBounds(child.left, child.top, child.right, child.bottom)
                }
                background.draw(c)
            }
        }
    }
}

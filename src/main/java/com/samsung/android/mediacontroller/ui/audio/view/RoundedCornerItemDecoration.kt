package com.samsung.android.mediacontroller.ui.audio.view

import android.graphics.Canvas
import android.view.View
import androidx.appcompat.util.SeslwRoundedCorner
import androidx.recyclerview.widget.RecyclerView

/**
 * Rounds the corners of each special row, then of the list as a whole, by drawing over the
 * children after they are painted.
 */
class RoundedCornerItemDecoration(
    private val listRoundedCorner: SeslwRoundedCorner,
    private val itemRoundedCorner: SeslwRoundedCorner
) : RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, view: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, view, state)
        view?.let {
            val childCount: Int = it.childCount
            for (childIndex in 0 until childCount) {
                val childView: View = it.getChildAt(childIndex)
                val holder: RecyclerView.ViewHolder = it.getChildViewHolder(childView)
                if (holder is BaseDeviceViewHolder && holder.isSpecial) {
                    // Each header or footer gets its own corners from itemRoundedCorner.
                    itemRoundedCorner.drawRoundedCorner(childView, c)
                }
            }
            // This is drawn after the loop so the list-wide corners lie on top of every row.
            listRoundedCorner.drawRoundedCorner(c)
        }
    }
}

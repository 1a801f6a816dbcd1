// Stand-in for the vendor UI widget library (not served by any registry): the fish-eye list
// member of its WearableRecyclerView, as an extension on the real androidx one. Through the
// list's WearableLinearLayoutManager, rows whose seslwIsResizeEnabled is true shrink toward the
// top and bottom edges; other rows keep their size. Sticky rows are not emulated.
package androidx.wear.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

private const val EDGE_SCALE = 0.8f

/** A null items, or a list without a WearableLinearLayoutManager, gets no fish-eye effect. */
fun WearableRecyclerView.seslwSetFishEyeViewItemInterface(items: SeslwWearableRecyclerViewItemInterface?) {
    val manager = layoutManager as? WearableLinearLayoutManager ?: return
    if (items == null) {
        manager.layoutCallback = null
        return
    }
    manager.layoutCallback = object : WearableLinearLayoutManager.LayoutCallback() {
        override fun onLayoutFinished(child: View, parent: RecyclerView) {
            val position = parent.getChildAdapterPosition(child)
            var scale = 1f
            if (position != RecyclerView.NO_POSITION && items.seslwIsResizeEnabled(position) && parent.height > 0) {
                val half = parent.height / 2f
                val offset = (child.top + child.height / 2f - half) / half
                val distance = minOf(1f, Math.abs(offset))
                scale = 1f - (1f - EDGE_SCALE) * distance * distance
            }
            child.scaleX = scale
            child.scaleY = scale
        }
    }
}

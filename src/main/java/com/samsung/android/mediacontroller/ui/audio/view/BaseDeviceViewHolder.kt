/*
 * Shared holder type for the device list; the adapter sets both flags, and the item decorations
 * read them to choose what to draw.
 */
package com.samsung.android.mediacontroller.ui.audio.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceData

open class BaseDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var isSpecial = false
    var isLastDevice = false

    /**
     * Header and footer keep this empty default, so only device rows show data.
     */
    open fun bind(device: AudioDeviceData) {
    }
}

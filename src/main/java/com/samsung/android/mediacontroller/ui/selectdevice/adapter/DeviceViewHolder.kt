/*
 * Caches the views of one device row, looked up once by id when the holder is built, plus a pair
 * of animated play and pause drawables. An adapter can then fill a row without repeating the
 * lookups.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.adapter

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.progressbar.widget.SeslwProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.ui.selectdevice.model.DeviceData
import com.samsung.android.mediacontroller.ui.view.AccessibilityOverlay
import com.samsung.android.mediacontroller.ui.view.MarqueeEnabledTextView

class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val nameView: MarqueeEnabledTextView = itemView.findViewById(R.id.tv_device_name)
    val descriptionView: MarqueeEnabledTextView = itemView.findViewById(R.id.tv_description)
    val appIconView: ImageView = itemView.findViewById(R.id.iv_media_app_icon)
    val playingStatusView: ImageView = itemView.findViewById(R.id.iv_playing_status)
    val circularSlider: SeslwProgressBar = itemView.findViewById(R.id.sesl_circular_slider)
    val accessibilityOverlay: AccessibilityOverlay = itemView.findViewById(R.id.accessibility_layer)
    val progressBar: ProgressBar = itemView.findViewById(R.id.select_device_progress)

    /**
     * Loaded per holder, so each row owns its own animation instances rather than sharing one
     * drawable's running state. The nullable cast passes a null getDrawable result through.
     */
    val pauseToPlayDrawable = itemView.context.getDrawable(R.drawable.pause_to_play) as AnimatedVectorDrawable?
    val playToPauseDrawable = itemView.context.getDrawable(R.drawable.play_to_pause) as AnimatedVectorDrawable?

    val deviceData: DeviceData? = null
}

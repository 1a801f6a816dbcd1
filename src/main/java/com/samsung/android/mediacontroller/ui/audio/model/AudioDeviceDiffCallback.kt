/*
 * Tells the list adapter when an old and a new device row are the same entry and whether that
 * entry must be rebound.
 */
package com.samsung.android.mediacontroller.ui.audio.model

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import androidx.recyclerview.widget.DiffUtil

class AudioDeviceDiffCallback : DiffUtil.ItemCallback<AudioDeviceData>() {
    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: AudioDeviceData, newItem: AudioDeviceData): Boolean {
        // A change to titleName, address or type alone leaves the contents equal, so no rebind
        // happens.
        return oldItem.productName == newItem.productName && oldItem.isActive == newItem.isActive && oldItem.isLast == newItem.isLast
    }

    override fun areItemsTheSame(oldItem: AudioDeviceData, newItem: AudioDeviceData): Boolean {
        if (oldItem.type != newItem.type) {
            return false
        } else if (newItem.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            return true
        }
        return oldItem.semAddress == newItem.semAddress
    }
}

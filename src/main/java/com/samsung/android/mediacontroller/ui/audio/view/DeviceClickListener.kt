/*
 * A single callback for taps and long presses on a device row.
 */
package com.samsung.android.mediacontroller.ui.audio.view

import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceData

interface DeviceClickListener {
    /**
     * device is null if the row is clicked before its first bind.
     */
    fun onDeviceClick(device: AudioDeviceData?, isLongClick: Boolean)
}

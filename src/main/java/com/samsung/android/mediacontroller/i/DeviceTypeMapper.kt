/*
 * Wraps the AudioManager's current device type as a Function for Optional.map in getDeviceType.
 */
package com.samsung.android.mediacontroller.i

import android.media.AudioManager

import java.util.function.Function
import com.samsung.android.sem.semGetCurrentDeviceType

object DeviceTypeMapper : Function<AudioManager, Int> {
    override fun apply(audioManager: AudioManager): Int = audioManager.semGetCurrentDeviceType()
}

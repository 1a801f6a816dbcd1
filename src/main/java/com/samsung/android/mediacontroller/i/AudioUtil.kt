/*
 * Reports the current audio output device type, falling back to TYPE_UNKNOWN when the AudioManager
 * is null.
 */
@file:JvmName("AudioUtil")

package com.samsung.android.mediacontroller.i

import android.media.AudioDeviceInfo
import android.media.AudioManager

import java.util.Optional

fun getDeviceType(audioManager: AudioManager?): Int =
        Optional.ofNullable(audioManager).map(DeviceTypeMapper).orElse(AudioDeviceInfo.TYPE_UNKNOWN)

/**
 * Only A2DP counts as Bluetooth here.
 */
fun isBluetoothOutput(audioManager: AudioManager?) =
    getDeviceType(audioManager) == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP

/*
 * Holds one row of the audio device list: either an output device with its names, types and
 * addresses, or a header or footer placeholder, plus the isActive and isLast flags that the list
 * compares.
 */
package com.samsung.android.mediacontroller.ui.audio.model

import android.media.AudioDeviceInfo

class AudioDeviceData(val titleName: String, val productName: String, val type: Int, val internalType: Int, private val address: String,
    val semAddress: String, val viewType: AudioDeviceViewType) {
    companion object {
        fun isBluetoothType(type: Int): Boolean = (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)

        /**
         * True only for the built-in speaker and Bluetooth A2DP types.
         */
        fun isOutputType(type: Int): Boolean = (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
    }

    /**
     * Placeholder rows get empty strings and type 0, so isSpeaker and isBluetooth are both false
     * for them.
     */
    constructor(viewType: AudioDeviceViewType) : this("", "", 0, 0, "", "", viewType)

    val isSpeaker
        get() = (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    val isBluetooth
        get() = (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)

    var isActive = false

    /**
     * Set by the activity on the final device row only.
     */
    var isLast = false

    override fun toString(): String {
        return "AudioDeviceData{" + "titleName='" + titleName + '\'' + ", productName='" + productName + '\'' + ", type=" + type + ", internalType=" + internalType + ", address='" + address + '\'' + ", semAddress='" + semAddress +
                '\'' + ", isActive='" + isActive + '\'' + ", isLast='" + isLast + '\'' + '}'
    }
}

// Stand-in for the vendor framework's extra members on platform classes (not on public Android),
// as extension functions built on the nearest public calls. Kotlin callers import them from
// com.samsung.android.sem; Java calls them as SemMembers.name(receiver, ...).
@file:JvmName("SemMembers")

package com.samsung.android.sem

import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.widget.ImageView
import android.widget.Toast

/**
 * The type (AudioDeviceInfo.TYPE_*) of the output media plays on: the device forced with
 * semSetDeviceForced while it is still connected, else a Bluetooth A2DP output, else the built-in
 * speaker, else the first output; TYPE_UNKNOWN when there is no output.
 */
fun AudioManager.semGetCurrentDeviceType(): Int {
    val outputs = getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val forced = communicationDevice
    if (forced != null && outputs.any { it.type == forced.type && it.address == forced.address }) {
        return forced.type
    }
    val route = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
        ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        ?: outputs.firstOrNull()
    return route?.type ?: AudioDeviceInfo.TYPE_UNKNOWN
}

/**
 * Routes output to the connected output of the given type (as semGetInternalType reports it) and,
 * when address is not empty, that address, through setCommunicationDevice. No such output: no
 * change.
 */
fun AudioManager.semSetDeviceForced(type: Int, address: String) {
    val device = getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
        it.semGetInternalType() == type && (address.isEmpty() || it.semGetAddress() == address)
    } ?: return
    setCommunicationDevice(device)
}

/** The framework's internal device type is not public; the public type stands in for it. */
fun AudioDeviceInfo.semGetInternalType(): Int = type

/** The device's address (e.g. a Bluetooth MAC), or "" when it has none. */
fun AudioDeviceInfo.semGetAddress(): String = address ?: ""

/** The vendor toast look has no public counterpart; the toast keeps the platform look. */
fun Toast.semSetToastUiType(type: Int) {
}

/** Shows the given (already captured) bitmap; the vendor blur itself has no public counterpart. */
fun ImageView.semSetBlurMode(mode: Int, radius: Float, level: Int, bitmap: Bitmap) {
    setImageBitmap(bitmap)
}

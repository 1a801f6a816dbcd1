/*
 * Reads device properties from DeviceInfoProvider and two system settings through the
 * application's content resolver, and hands callers plain strings and flags. The string getters
 * turn both a missing value and a query failure into an empty string, so callers never get null or
 * an exception. The flags read settings where 1 means on and an absent setting counts as off.
 * logDeviceProfile queries the provider for seven keys and writes them, with both mode flags, as
 * one info line.
 */
package com.samsung.android.mediacontroller.h

import android.provider.Settings
import android.util.Log
import app.companion.uri.DeviceInfoProvider

import com.samsung.android.mediacontroller.MediaControlApp

object DeviceProfile {
    private val TAG = "DeviceProfile"

    fun getModelNumber(): String {
        return try {
            DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "model_number") ?: ""
        } catch (e: Exception) {
            Log.w(TAG, e.message ?: "")
            ""
        }
    }

    fun getPluginVersion(): String {
        return try {
            DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "plugin_version") ?: ""
        } catch (e: Exception) {
            Log.w(TAG, e.message ?: "")
            ""
        }
    }

    /**
     * Any value other than 1, for example 2, gives false.
     */
    val isShopDemo: Boolean
        get() = 1 == Settings.Secure.getInt(MediaControlApp.instance.contentResolver, "shopdemo", 0)

    val isWithoutPhoneConnectionMode: Boolean
        get() = 1 == Settings.Global.getInt(
            MediaControlApp.instance.contentResolver,
            "setting_without_phone_connection_mode_on",
            0
        )

    /**
     * True if either mode is on: shopdemo 1 with the connection-mode setting 0 still gives true.
     */
    val isStandAlone: Boolean
        get() = isWithoutPhoneConnectionMode || isShopDemo

    fun logDeviceProfile() {
        try {
            val model = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "model_number")
            val vendor = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "vendor")
            val fbeMode = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "fbe_mode")
            val plugin = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "plugin_version")
            val platform = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "device_platform_version")
            val sw = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "sw_version")
            val sdk = DeviceInfoProvider.queryValue(MediaControlApp.instance.contentResolver, "sdk_version")
            Log.i(
                TAG, ("{ " + "standAlone='" + isWithoutPhoneConnectionMode + "', " + "demo='" + isShopDemo + "', "
                        + "modelNumber='" + model + "', "
                        + "vendor='" + vendor + "', "
                        + "fbeMode='" + fbeMode + "', "
                        + "pluginVersion='" + plugin + "'', "
                        + "platformVersion='" + platform + "', "
                        + "swVersion='" + sw + "', "
                        + "sdkVersion='" + sdk + "'}")
            )
        } catch (e: Exception) {
            // A failure on any query drops the whole log line, and only the stack trace is
            // printed.
            e.printStackTrace()
        }
    }
}

package com.samsung.android.mediacontroller.h

import android.provider.Settings
import android.util.Log

import com.samsung.android.mediacontroller.MediaControlApp

object DeviceProfile {
    private val TAG = "DeviceProfile"

    /**
     * Returns an empty string when the lookup throws, so callers never see the exception.
     */
    fun getModelNumber(): String {
        return try {
            c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "model_number")
        } catch (e: Exception) {
            // The exception message may be null, and Log.w needs a non-null string.
            Log.w(TAG, e.message ?: "")
            ""
        }
    }

    fun getPluginVersion(): String {
        return try {
            c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "plugin_version")
        } catch (e: Exception) {
            Log.w(TAG, e.message ?: "")
            ""
        }
    }

    /**
     * A missing setting or any value other than 1 reads as false.
     */
    val isShopDemo: Boolean
        get() = 1 == Settings.Secure.getInt(MediaControlApp.sApplication.contentResolver, "shopdemo", 0)

    val isWithoutPhoneConnectionMode: Boolean
        get() = 1 == Settings.Global.getInt(
            MediaControlApp.sApplication.contentResolver,
            "setting_without_phone_connection_mode_on",
            0
        )

    /**
     * True when either the without-phone-connection flag or the shop demo flag is set.
     */
    val isStandAlone: Boolean
        get() = isWithoutPhoneConnectionMode || isShopDemo

    /**
     * The standAlone entry logs only the without-phone-connection flag, and demo is logged
     * separately. A failed lookup only prints a stack trace and skips the log line.
     */
    fun logDeviceProfile() {
        try {
            val model = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "model_number")
            val vendor = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "vendor")
            val fbeMode = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "fbe_mode")
            val plugin = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "plugin_version")
            val platform = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "device_platform_version")
            val sw = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "sw_version")
            val sdk = c.b.a.b.a.a.a.b.b(MediaControlApp.sApplication.contentResolver, "sdk_version")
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
            e.printStackTrace()
        }
    }
}

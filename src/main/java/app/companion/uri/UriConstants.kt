/*
 * Holds a fixed set of fifteen content URIs for device attributes. Each is built once in the
 * companion object from the content scheme, one shared authority and a path equal to the
 * attribute's key in DeviceInfoProvider. Callers reach them through the single instance, whose
 * read-only properties return the shared companion values.
 */
package app.companion.uri

import android.net.Uri

/**
 * The private constructor makes callers outside this class use instance.
 */
class UriConstants private constructor() {
    companion object {
        /**
         * instance is created before the URI fields below it during companion initialization. This
         * works because the constructor reads none of those fields, and the getters read them only
         * when called, after initialization has finished.
         */
        val instance = UriConstants()
        /**
         * To add an attribute, add a builder with the same scheme and authority, a getter below,
         * and a matching entry in DeviceInfoProvider's table.
         */
        private val deviceBtNameUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("device_bt_name")
            .build()
        private val modelNumberUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("model_number")
            .build()
        private val vendorUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("vendor")
            .build()
        private val screenWidthUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("screen_width")
            .build()
        private val screenHeightUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("screen_height")
            .build()
        /**
         * The capital T is part of the path and must exactly match the key "is_Tablet" used by
         * DeviceInfoProvider.
         */
        private val isTabletUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("is_Tablet")
            .build()
        private val fbeModeUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("fbe_mode")
            .build()
        private val pluginVersionUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("plugin_version")
            .build()
        private val mccUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("mcc")
            .build()
        private val mncUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("mnc")
            .build()
        private val devicePlatformVersionUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("device_platform_version")
            .build()
        private val swVersionUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("sw_version")
            .build()
        private val sdkVersionUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("sdk_version")
            .build()
        private val cscUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("csc")
            .build()
        private val oneNumberUri = Uri.Builder()
            .scheme("content").authority("com.samsung.android.wcs.extension.provider.companion")
            .path("one_number")
            .build()
    }

    /**
     * Each getter has no backing field and returns the same companion Uri on every call, so all
     * callers share one object per attribute.
     */
    val csc: Uri get() = cscUri
    val deviceBtName: Uri get() = deviceBtNameUri
    val fbeMode: Uri get() = fbeModeUri
    val isTablet: Uri get() = isTabletUri
    val mcc: Uri get() = mccUri
    val mnc: Uri get() = mncUri
    val modelNumber: Uri get() = modelNumberUri
    val oneNumber: Uri get() = oneNumberUri
    val devicePlatformVersion: Uri get() = devicePlatformVersionUri
    val pluginVersion: Uri get() = pluginVersionUri
    val screenHeight: Uri get() = screenHeightUri
    val screenWidth: Uri get() = screenWidthUri
    val sdkVersion: Uri get() = sdkVersionUri
    val swVersion: Uri get() = swVersionUri
    val vendor: Uri get() = vendorUri
}

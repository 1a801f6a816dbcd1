/*
 * Looks up a device attribute by string key: the key selects a content URI from a fixed table, and
 * that URI, together with the key, is passed to ContentResolverUtil.queryString with the caller's
 * resolver. The table is built once, on the first lookup.
 */
package app.companion.uri

import android.content.ContentResolver
import android.net.Uri
import app.content.util.ContentResolverUtil

class DeviceInfoProvider {

    companion object {

        // Maps each info key to the provider URI that serves it
        private val uriMapLazy = lazy {
            hashMapOf(
                "device_bt_name" to UriConstants.instance.deviceBtName,
                "model_number" to UriConstants.instance.modelNumber,
                "vendor" to UriConstants.instance.vendor,
                "screen_width" to UriConstants.instance.screenWidth,
                "screen_height" to UriConstants.instance.screenHeight,
                "is_Tablet" to UriConstants.instance.isTablet,
                "fbe_mode" to UriConstants.instance.fbeMode,
                "plugin_version" to UriConstants.instance.pluginVersion,
                "mcc" to UriConstants.instance.mcc,
                "mnc" to UriConstants.instance.mnc,
                "device_platform_version" to UriConstants.instance.devicePlatformVersion,
                "sw_version" to UriConstants.instance.swVersion,
                "sdk_version" to UriConstants.instance.sdkVersion,
                "csc" to UriConstants.instance.csc,
                "one_number" to UriConstants.instance.oneNumber)
        }

        /**
         * Delegating to the lazy holder defers building the table, and the first read of
         * UriConstants.instance, until the first queryValue call.
         */
        private val URI_MAP: HashMap<String, Uri> by uriMapLazy

        /**
         * Returns null without querying when name is null or not a key. Keys match
         * case-sensitively, so "is_tablet" misses because the table holds "is_Tablet".
         */
        fun queryValue(resolver: ContentResolver, name: String?): String? {
            return URI_MAP[name]?.let { uri -> ContentResolverUtil.queryString(resolver, uri, name) }
        }
    }
}

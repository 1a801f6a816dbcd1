/*
 * Builds an android-app link from a package name and turns it back into an Intent when asked.
 */
package com.samsung.android.mediacontroller.backend.local

import android.content.Intent

/**
 * A link that opens a package's player: an android-app URI naming the package, which resolves to
 * the package's main activity.
 */
class DeepLinkResolver(private val uri: String) {

    /**
     * Intent.parseUri throws URISyntaxException on a malformed link.
     */
    fun toIntent(): Intent = Intent.parseUri(uri, Intent.URI_ANDROID_APP_SCHEME)

    override fun toString() = uri

    companion object {
        fun fromPackage(packageName: String?): DeepLinkResolver? {
            if (packageName.isNullOrEmpty()) return null
            return DeepLinkResolver("android-app://$packageName")
        }
    }
}

/*
 * Reports whether an installed app requests READ_EXTERNAL_STORAGE but does not hold it. It reads
 * the package's permission info, finds that permission's position in the requested list, and tests
 * the grant bit at the same position in the flags array. Every other outcome returns false: an
 * unknown package, no requested permissions, the permission not requested, or the permission
 * granted.
 */
package com.samsung.android.mediacontroller.backend.local

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils

import com.samsung.android.mediacontroller.logging.Logger

object StoragePermissionChecker {

    /**
     * The logger is created lazily, on the first check.
     */
    private val logger: Logger by lazy { Logger("LocalMediaControlHelper") }

    fun isStoragePermissionDenied(context: Context, packageName: String): Boolean {
        logger.debug("check is $packageName use storage permission?")
        val pm = context.packageManager
        try {
            // GET_PERMISSIONS is needed to fill requestedPermissions and
            // requestedPermissionsFlags; an unknown name throws and falls through to false.
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            // The array is null when the app requests no permissions, which counts as not denied.
            if (packageInfo.requestedPermissions != null) {
                var readExternalStoragePermissionIndex = -1
                for (i in packageInfo.requestedPermissions.indices) {
                    if (TextUtils.equals(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            packageInfo.requestedPermissions[i]
                        )) {
                        logger.debug("check result: $packageName use storage permission")
                        readExternalStoragePermissionIndex = i
                        break
                    }
                }
                if (readExternalStoragePermissionIndex >= 0) {
                    // The flags array runs parallel to the permission array. For example, with
                    // [INTERNET, READ_EXTERNAL_STORAGE] the index is 1, and if flags[1] lacks
                    // REQUESTED_PERMISSION_GRANTED the method returns true.
                    val granted = (packageInfo.requestedPermissionsFlags[readExternalStoragePermissionIndex] and
                            PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                    logger.debug("check granted: $granted")
                    if (!granted) {
                        return true
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return false
    }
}

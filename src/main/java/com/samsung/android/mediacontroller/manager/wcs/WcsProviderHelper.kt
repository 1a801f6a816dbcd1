/*
 * Decides whether the media-session subscription should be on or off by calling named methods on
 * the provider at SysUiWcsMediaConstants.CONTENT_URI. Two inputs feed that decision: a
 * complication count supplied by callers, and a process-wide flag that is true while the control
 * backend runs. Subscribe is sent whenever complications exist or the backend starts. Unsubscribe
 * is sent only when there are no complications and the flag is false. When the backend stops, the
 * complication table is read on a background task, and the callback applies the same rule to the
 * stored rows.
 */
package com.samsung.android.mediacontroller.manager.wcs

import android.content.Context
import android.util.Log
import com.samsung.android.mediacontroller.common.AsyncTaskRunner
import com.samsung.android.mediacontroller.common.CompleteCallback
import com.samsung.android.mediacontroller.common.SysUiWcsMediaConstants
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDb
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationInfo
import java.util.concurrent.Callable

object WcsProviderHelper {
    /**
     * The callback reads this flag when the load completes, so a backend start during the load
     * suppresses the unsubscribe.
     */
    private var wcsBackendStarted = false
    /**
     * Provider errors are printed and dropped, so no caller ever sees a failure from these calls.
     */
    private fun callProvider(context: Context, method: String) {
        try {
            Log.d("WcsProviderHelper", "callProvider : $method")
            context.contentResolver.call(SysUiWcsMediaConstants.CONTENT_URI, method, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onComplicationChanged(context: Context, totalComplicationCount: Int) {
        Log.d("WcsProviderHelper", "onComplicationChanged : $totalComplicationCount")
        // For example, a count of 3 subscribes at once, while a count of 0 with the backend
        // running sends nothing.
        if (totalComplicationCount > 0) {
            callProvider(context, "subscribe_wcs_media_session")
            return
        }
        Log.d("WcsProviderHelper", "mIsWcsControlBackendStarted : $wcsBackendStarted")
        if (!wcsBackendStarted) callProvider(context, "unsubscribe_wcs_media_session")
    }

    fun onWcsControlBackendStarted(context: Context) {
        Log.d("WcsProviderHelper", "onWcsControlBackendStarted")
        wcsBackendStarted = true
        callProvider(context, "subscribe_wcs_media_session")
    }

    fun onWcsControlBackendStopped(context: Context) {
        Log.d("WcsProviderHelper", "onWcsControlBackendStopped")
        wcsBackendStarted = false
        // The stored complications decide the outcome here instead of a caller-supplied count,
        // because stopping the backend does not report one.
        AsyncTaskRunner().executeAsync(ComplicationLoader(context), ComplicationCallback(context))
    }

    private class ComplicationLoader(val context: Context) : Callable<List<ComplicationInfo>> {
        override fun call(): List<ComplicationInfo> {
            return ComplicationDb.getDatabase(context).complicationDao().getAll()
        }
    }

    private class ComplicationCallback(val context: Context) : CompleteCallback<List<ComplicationInfo>> {
        override fun onComplete(complicationInfos: List<ComplicationInfo>?) {
            // A null result sends neither subscribe nor unsubscribe.
            if (complicationInfos == null) return
            if (complicationInfos.isEmpty()) {
                Log.d("WcsProviderHelper", "complication is empty --> unsubscribe")
                if (!wcsBackendStarted) callProvider(context, "unsubscribe_wcs_media_session")
            } else {
                Log.d("WcsProviderHelper", "complication exist : ${complicationInfos.size}")
                callProvider(context, "subscribe_wcs_media_session")
            }
        }
    }
}

/*
 * Builds analytics events for this screen and sends them through the shared AnalyticsTracker:
 * device selection, play and pause taps, and the launch source. Event IDs and labels switch on
 * whether the target type is LOCAL.
 */
package com.samsung.android.mediacontroller.ui.selectdevice

import android.content.Intent
import android.text.TextUtils
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.logging.AnalyticsTracker

class SelectDeviceAnalytics {

    fun logSelection(data: MediaControlStatus) {
        val isLocal = data.targetType == ControlTargetType.LOCAL
        val isPlaying = data.sessionData?.isPlaying == true
        // NO_MEDIA_APPS and NOT_CONNECTED take precedence over the playing flag, and a missing
        // session counts as Stopped.
        val status = if (data.controlState == ErrorType.NO_MEDIA_APPS) {
            "NoApps"
        } else if (data.controlState == ErrorType.NOT_CONNECTED) {
            "PhoneDisconnected"
        } else if (isPlaying) {
            "Playing"
        } else {
            "Stopped"
        }

        // A null label and an empty label are both sent as None.
        val appLabel = data.appInfo?.applicationLabel ?: "None"

        AnalyticsTracker.instance.sendEventLog("Select device", if (isLocal) "MDC0003" else "MDC0001",
            if (isLocal) "Watch app" else "Phone app",
            mapOf("App" to if (TextUtils.isEmpty(appLabel)) "None" else appLabel,
                "Status" to status));
    }

    fun logPlayPause(pause: Boolean, mediaControlInfo: MediaControlStatus) {
        val isLocal = mediaControlInfo.targetType == ControlTargetType.LOCAL
        AnalyticsTracker.instance.sendEventLog("Select device", if (isLocal) "MDC0004" else "MDC0002",
            if (isLocal) "Watch_Pause Play" else "Phone_Pause Play",
            mapOf("det" to if (pause) "Pause" else "Play"))
    }

    fun logLaunchSource(intent: Intent) {
        val data: HashMap<String, String?> = java.util.HashMap()
        // Flags are checked in order, so a recents launch is logged as Recent even if other
        // markers are present; when none match, the screen log is sent with an empty map.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
            data["det"] = "Recent"
        } else if (intent.flags and Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED != 0) {
            data["det"] = "AppTray"
        } else if (intent.getBooleanExtra("KEY_LAUNCH_BY_WIDGET", false)) {
            data["det"] = "Widget"
        }
        AnalyticsTracker.instance.sendScreenLogWithParam("MDC001", data)
    }
}

/*
 * Builds analytics payloads for media controller actions and hands them to AnalyticsTracker under
 * the "Controller" category. Button handlers go through logAppEvent, which adds an App entry from
 * the current status's app info, and then through logEvent, which adds a Device entry from the
 * status's target type. Volume and audio-output calls go straight to logEvent. Until setStatus
 * stores a non-null status, those paths send nothing, while logDeviceSelect and
 * logFromSelectDevice call the tracker without checking it.
 */
package com.samsung.android.mediacontroller.ui.control

import android.content.Intent
import com.samsung.android.mediacontroller.backend.MediaAppInfo
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.AnalyticsTracker

/**
 * Sends controller analytics events. Most events are dropped until setStatus receives a
 * non-null status.
 */
class ControllerLogger {
    /**
     * Shared by every status-gated event: when it is null, logEvent and logAppEvent return early,
     * and its target type supplies the Device value.
     */
    private var status: MediaControlStatus? = null

    private fun logEvent(eventId: String, eventName: String, value: HashMap<String, String>?) {
        // Dropped silently when no status is set. The Device key is always written from the
        // target type, overwriting any caller value.
        if (status == null) return

        // A null map from the caller becomes an empty one, so the Device entry can still be added.
        val eventValue = value ?: HashMap()

        status!!.also { status ->
            val key = "Device"
            (when (status.getTargetType()) {
                ControlTargetType.REMOTE -> "Phone"
                ControlTargetType.LOCAL -> "Watch"
                else -> "None"
            }).also { value ->
                eventValue[key] = value
            }
        }

        AnalyticsTracker.sendEventLog(
            "Controller",
            eventId,
            eventName,
            eventValue
        )
    }

    /**
     * Writes the App key into the caller's own map before delegating: the package name, or None
     * when the status carries no app info.
     */
    private fun logAppEvent(eventId: String, eventName: String, info: MediaAppInfo?, eventValue: HashMap<String, String>) {
        // Returning here leaves the caller's map without an App key; logEvent would drop the event
        // anyway.
        if (status == null) return

        if (info != null) {
            eventValue["App"] = info.appPackageName
        } else {
            eventValue["App"] = "None"
        }
        logEvent(eventId, eventName, eventValue)
    }

    fun logAudioOutput() {
        logEvent("MDC0008", "AudioOutput", HashMap())
    }

    /**
     * The Device value comes from the targetType argument, not the stored status, so the event
     * names the device just chosen; isTap false is reported as Back.
     */
    fun logDeviceSelect(isTap: Boolean, targetType: ControlTargetType?) {
        // Sends directly, so it logs even without a status.
        val eventValue: HashMap<String, String> = HashMap()
        (if (isTap) "TAP" else "Back").also { value ->
            eventValue["interaction"] = value
        }

        (when (targetType) {
            ControlTargetType.REMOTE -> "Phone"
            ControlTargetType.LOCAL -> "Watch"
            else -> "None"
        }).also { value ->
            eventValue["Device"] = value
        }
        AnalyticsTracker.sendEventLog(
            "Controller",
            "MDC0018",
            "Select device",
            eventValue
        )
    }

    fun logNext() {
        logAppEvent("MDC0007", "Next", status?.getAppInfo(), HashMap())
    }

    /**
     * Pause and play share one event id and name; only the Button value tells them apart.
     */
    fun logPause() {
        val eventValue = HashMap<String, String>()
        eventValue["Button"] = "Pause"
        logAppEvent("MDC0005", "Pause Play", status?.getAppInfo(), eventValue)
    }

    fun logPlay() {
        val eventValue = HashMap<String, String>()
        eventValue["Button"] = "Play"
        logAppEvent("MDC0005", "Pause Play", status?.getAppInfo(), eventValue)
    }

    fun logPrevious() {
        logAppEvent("MDC0006", "Previous", status?.getAppInfo(), HashMap())
    }

    /**
     * The bezel flag selects between two separate event ids rather than adding a payload key.
     */
    fun logVolume(isBezel: Boolean) {
        if (isBezel) {
            logEvent("MDC0010", "BezelVolume", HashMap())
        } else {
            logEvent("MDC0009", "Volume", HashMap())
        }
    }

    /**
     * Sends the screen log only when the intent carries FROM_SELECT_DEVICE as true; a missing
     * extra counts as false.
     */
    fun logFromSelectDevice(intent: Intent) {
        if (intent.getBooleanExtra("FROM_SELECT_DEVICE", false)) {
            AnalyticsTracker.sendScreenLog("MDC002")
        }
    }

    /**
     * Returns this so a caller can set the status and log in one chained call; passing null stops
     * the status-gated events again.
     */
    fun setStatus(status: MediaControlStatus?): ControllerLogger {
        this.status = status
        return this
    }
}

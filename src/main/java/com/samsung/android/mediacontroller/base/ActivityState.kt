package com.samsung.android.mediacontroller.base

/**
 * One shared instance for the whole process; both flags start false.
 */
object ActivityState {
    var isResumed = false
        private set
    var isAmbientMode = false
        private set

    val instance get() = this

    fun setResumed(resumed: Boolean) {
        isResumed = resumed
    }

    fun setAmbientMode(ambientMode: Boolean) {
        isAmbientMode = ambientMode
    }

    /**
     * The now-playing screen reports itself resumed; the device list reports its start and stop
     * as the ambient-mode flag.
     */
    object AmbientModeController {
        fun isSelectDeviceRunning() = isAmbientMode

        fun isMediaControlRunning() = isResumed
    }
}

package com.samsung.android.mediacontroller.base

/**
 * One shared instance for the whole process; both flags start false.
 */
object ActivityState {
    var isResumed = false
        private set
    var isSelectDeviceStarted = false
        private set

    val instance get() = this

    fun setResumed(resumed: Boolean) {
        isResumed = resumed
    }

    fun setSelectDeviceStarted(started: Boolean) {
        isSelectDeviceStarted = started
    }

    /**
     * The now-playing screen reports itself resumed; the device list reports its start and stop
     * as the started flag.
     */
    object AmbientModeController {
        fun isSelectDeviceRunning() = isSelectDeviceStarted

        fun isMediaControlRunning() = isResumed
    }
}

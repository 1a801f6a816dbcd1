/*
 * Flattens one MediaControlStatus, with its session and app info, into read-only fields for a
 * device card, or holds only a title for a header card. Every property has a private setter, so
 * its value is fixed once a constructor finishes.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.adapter

import android.graphics.Bitmap
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType

class DeviceCardInfo {

    var title: String = ""
        private set
    var deviceName: String? = null
        private set

    var mediaStatus: ErrorType = ErrorType.INVALID
        private set
    var isPlaying: Boolean = false
        private set
    var position: Long = 0
        private set
    var duration: Long = 0
        private set
    var trackName: String? = null
        private set

    var appName: String? = null
        private set

    var appIcon: Bitmap? = null
        private set

    var controlTargetType: ControlTargetType = ControlTargetType.WCS
        private set

    var mediaBackend: MediaControlBackend? = null
        private set

    var mediaControlInfo: MediaControlStatus? = null
        private set

    /**
     * Delegates with two nulls, so every field except title keeps its default and the header card
     * has mediaStatus INVALID and target WCS.
     */
    constructor(title: String) : this(null, null) {
        this.title = title
    }

    /**
     * A null controlInfo leaves all defaults and also drops the backend. A missing sessionData or
     * appInfo leaves only its own fields at their defaults, such as position 0 or a null icon.
     */
    constructor(controlInfo: MediaControlStatus?, backend: MediaControlBackend?) {
        if (controlInfo != null) {
            this.controlTargetType = controlInfo.targetType
            mediaStatus = controlInfo.controlState
            deviceName = controlInfo.displayName
            controlInfo.sessionData?.let {
                isPlaying = it.isPlaying
                position = it.position
                duration = it.duration
                trackName = it.title
            }
            controlInfo.appInfo?.let {
                appName = it.applicationLabel
                appIcon = it.appIcon
            }
            mediaBackend = backend
            mediaControlInfo = controlInfo
        }
    }
}

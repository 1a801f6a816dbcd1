/*
 * Mutable pairing of a target type with its status and backend, built and replaced by the view
 * model. toString prints the status and backend but not the type.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.model

import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType

class DeviceData(var controlTargetType: ControlTargetType) {
    var mediaControlInfo: MediaControlStatus? = null
    var mediaControlBackend: MediaControlBackend? = null

    override fun toString() : String {
        return "DeviceData{mMediaControlInfo=${mediaControlInfo}, mMediaControlBackend=${mediaControlBackend}}"
    }
}

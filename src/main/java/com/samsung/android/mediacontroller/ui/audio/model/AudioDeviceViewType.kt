/*
 * Marks each row of the audio device list as header, device or footer.
 */
package com.samsung.android.mediacontroller.ui.audio.model

enum class AudioDeviceViewType {
    AUDIO_DEVICE_VIEW_HEADER, AUDIO_DEVICE_VIEW_ITEM, AUDIO_DEVICE_VIEW_FOOTER,
}

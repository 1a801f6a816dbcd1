/*
 * Builds the data a watch complication shows from the current media status. With a non-empty song
 * title it shows a play or pause icon whose tap carries the matching action. Otherwise it shows a
 * streaming icon with a no-tracks text, and a tap opens an activity. Long-text requests get
 * TYPE_LONG_TEXT data, icon and short-text requests both get TYPE_ICON data, and any other type
 * gets null.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.graphics.drawable.Icon
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationText
import android.text.TextUtils
import android.util.Log
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.MediaControlStatus

/**
 * 미디어 오디오 관련 정보를 전시하는 [ComplicationProviderService].
 */
class MediaComplicationProviderService : ComplicationBase() {

    override fun buildComplicationData(id: Int, type: Int,
                                       status: MediaControlStatus?): ComplicationData? {

        Log.d("MediaComplicationProvider", "update complication $status")

        // A null status, null session data or an empty title all skip this block and reach the
        // no-track data below.
        status?.sessionData?.let { data ->
            if (!TextUtils.isEmpty(data.songTitle)) {

                val isPlaying = data.isPlaying
                // For example, isPlaying true gives the pause icon and the pause action string,
                // which forwardAction in ComplicationIntentService maps to sendPause; false gives
                // play.
                var resId = R.drawable.ic_round_play_arrow_24dp
                var action = "media_control_complication_action_play"
                if (isPlaying) {
                    resId = R.drawable.ic_round_pause_24dp
                    action = "media_control_complication_action_pause"
                }
                Log.d("MediaComplicationProvider", "update complication [id/type] : $id/$type / isPlaying : $isPlaying")
                val tapAction = createBroadcastIntent(this, id, action)
                // The label names what a tap will do, so a playing track shows the pause text.
                val text: ComplicationText = createPlainText(
                        getString(if (isPlaying) R.string.pause_text else R.string.play_text))
                return when (type) {
                    ComplicationData.TYPE_LONG_TEXT -> {
                        createPlainText(data.songTitle).let { title ->
                            ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT).apply {
                                i(title)
                                f(
                                        Icon.createWithResource(this@MediaComplicationProviderService, resId))
                                setTapAction(tapAction)
                            }
                                    .build()
                        }

                    }

                    // Short-text requests are answered with TYPE_ICON data rather than short-text
                    // data.
                    ComplicationData.TYPE_ICON, ComplicationData.TYPE_SHORT_TEXT -> {
                        ComplicationData.Builder(ComplicationData.TYPE_ICON)
                                .apply {
                                    f(
                                            Icon.createWithResource(this@MediaComplicationProviderService, resId))
                                    g(text)
                                    setTapAction(tapAction)
                                }
                                .build()
                    }
                    else -> {
                        // This return leaves the method with null and skips the no-track fallback.
                        return null
                    }
                }
            }
        }

        Log.d("MediaComplicationProvider", "update complication [id/type] : $id/$type / noMediaSessionInfo")
        val icon = Icon.createWithResource(
                this@MediaComplicationProviderService, R.drawable.toast_popup_ic_streaming)
        val text = createPlainText(getString(R.string.item_no_tracks))
        when (type) {
            ComplicationData.TYPE_LONG_TEXT -> {
                return ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT).apply {
                    i(text)
                    f(icon)
                    // Without a track, a tap opens an activity instead of carrying a play or pause
                    // action.
                    setTapAction(createActivityIntent(id))
                }

                        .build()
            }
            ComplicationData.TYPE_ICON, ComplicationData.TYPE_SHORT_TEXT -> return ComplicationData.Builder(ComplicationData.TYPE_ICON).apply {
                f(icon)
                g(text)
                setTapAction(createActivityIntent(id))
            }

                    .build()
        }
        return null
    }
}

/*
 * Connects a media backend to the media UI. Status updates from the backend are posted to the main
 * thread, shown through MediaUiController and MediaInteractor, and reported to
 * TimeOutFinishManager as playing or paused. init must run first, because it sets the clock tick
 * listener and creates sessionListener, which resume and setOverlayVisible add to the backend;
 * before init that listener is null. The needsRegistration flag lets registerListener attach the
 * backend target once, and unregisterListener and setMediaContentsEnabled set the flag again so
 * the next resume or refreshListener attaches anew. Stem keys map to interactor actions, and
 * entering or leaving ambient mode is posted to the UI while the holder is paused or resumed
 * directly.
 */
package com.samsung.android.mediacontroller.ui.control

import android.content.Context
import android.os.Handler
import android.text.format.DateFormat
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.control.TimeOutFinishManager
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.common.Config
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences
import com.samsung.android.mediacontroller.time.TimeTickMonitor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaContentsController(
    private val activity: AmbientActivity,
    private val mediaUi: MediaUiController,
    private val mediaControllerHolder: ControlBackendProvider?,
    private val tickMonitor: TimeTickMonitor,
    private val interactor: MediaInteractor,
    context: Context,
    private val stemButtonToActionMapper: WearButtonMapper) {
    private val logger = Logger("MediaContentsCtl")
    private var sessionListener: MediaStatusListener? = null
    /**
     * Created on first use from the context's main looper, so status updates are applied on the
     * main thread in the order they were posted.
     */
    private val mainHandler by lazy { Handler(context.mainLooper) }
    /**
     * Changes only when a SESSION_EXIST status with session data arrives; other states keep the
     * last value.
     */
    private var playing = false
    private var needsRegistration = true

    @VisibleForTesting
    fun loadMediaSession(mediaControlInfo: MediaControlStatus?) {
        logger.info("loadMediaSession $mediaControlInfo")
        mainHandler.post {
            applyMediaSession(mediaControlInfo)
        }
    }

    private fun applyMediaSession(mediaControlInfo: MediaControlStatus?) {
        // A null status changes nothing, not even the finish manager or the control update at the
        // end.
        if (mediaControlInfo == null) {
            return
        }
        val sessionData = mediaControlInfo.sessionData
        val state = mediaControlInfo.controlState
        logger.debug(
            "mediaSessionLoaded [" + state + " session : " + (sessionData != null) + "]"
        )
        sessionData?.let { logger.debug("sessionData :$it")}
        state?.run {
            when (state) {
                ErrorType.SESSION_EXIST,
                ErrorType.NO_SESSION_INFO,
                ErrorType.NO_MEDIA_APPS,
                ErrorType.INVALID,
                ErrorType.NO_TRACK_INFO -> {
                    // Only SESSION_EXIST with session data saves the target type to preferences
                    // and updates playing.
                    state.takeIf { state == ErrorType.SESSION_EXIST }?.run {
                        sessionData?.let {
                            MediaControlPreferences.setCurrentControlTargetType(mediaControlInfo.targetType)
                            playing = sessionData.isPlaying
                        }
                    }
                    // With album art enabled, art is shown only for SESSION_EXIST with non-null
                    // art; every other listed state clears it.
                    if (Config.ENABLE_ALBUM_ART) {
                        if (sessionData?.let {
                                state == ErrorType.SESSION_EXIST && it.albumArt != null
                            } == true) {
                            mediaUi.setAlbumArt(sessionData.albumArt)
                        } else {
                            mediaUi.setAlbumArt(null)
                        }
                    }
                    mediaControllerHolder?.run {
                        mediaUi.enableMediaControls(
                            mediaControllerHolder, mediaControlInfo)
                    }
                    interactor.updateMediaInfo(mediaControlInfo)
                }
                // NOT_CONNECTED clears the art regardless of ENABLE_ALBUM_ART and hands the
                // interactor a null status.
                ErrorType.NOT_CONNECTED -> {
                    mediaUi.setAlbumArt(null)
                    mediaUi.showMediaInstructionsUi(mediaControlInfo)
                    interactor.updateMediaInfo(null)
                }
                else -> {}
            }
        }
        val finishManager = TimeOutFinishManager.getInstance()
        // Any status other than SESSION_EXIST with session data, including NOT_CONNECTED and
        // unlisted states, is reported as paused with argument 1; a paused session is reported
        // with 2.
        when {
            (mediaControlInfo.controlState == ErrorType.SESSION_EXIST && sessionData != null) -> {
            if (sessionData.isPlaying) { finishManager.onMediaPlaying() } else { finishManager.onMediaPaused(2) }
            }
            else -> {
                finishManager.onMediaPaused(1)
            }
        }
        // Runs for every non-null status, even when the holder is null.
        mediaUi.updateMediaControls(mediaControllerHolder, mediaControlInfo)
    }

    /**
     * The flag is cleared before attaching, so repeated calls from init, resume and
     * refreshListener attach at most once until unregisterListener or setMediaContentsEnabled sets
     * it again. With a null holder the flag is still cleared.
     */
    private fun registerListener() {
        if (!needsRegistration) {
            return
        }
        needsRegistration = false
        mediaControllerHolder?.backend?.attachTarget(object : MediaStatusListener {
            override fun onStatusChanged(mediaControlStatus: MediaControlStatus?) {
                mediaControlStatus?.let {
                    loadMediaSession(mediaControlStatus)
                } ?: loadMediaSession(null)
            }
        })
    }

    fun init() {
        // The clock is drawn once now instead of waiting for the first tick.
        tickMonitor.tickListener = this::updateClock
        updateClock()
        sessionListener = object : MediaStatusListener {
            override fun onStatusChanged(mediaControlStatus: MediaControlStatus?) {
                logger.info("onActiveMediaSessionChanged $mediaControlStatus")
                loadMediaSession(mediaControlStatus)
            }
        }
        registerListener()
   }

    fun isPlaying(): Boolean {
        return playing
    }

    fun setOverlayVisible(visible: Boolean) {
        mainHandler.post { mediaUi.enterAmbientMode(visible) }
        // The ambient change is posted, but pause and listener registration run at once on the
        // calling thread.
        if (mediaControllerHolder != null) {
            // These run whatever the value of visible; only the posted UI call uses it.
            mediaControllerHolder.pause()
            mediaControllerHolder.backend.addStateListener(sessionListener)
            mediaControllerHolder.backend.addActiveKey("KEY_MEDIA_CONTENTS")
        }
    }

    /**
     * Returns true for PREVIOUS and NEXT, the interactor's result for PLAY_PAUSE, and false for
     * any other action.
     */
    fun handleStemKey(keyCode: Int): Boolean {
        var result = true
        when (stemButtonToActionMapper.getAction(keyCode)) {
            WearButtonMapper.ButtonAction.PLAY_PAUSE -> result = interactor.togglePlayPause()
            WearButtonMapper.ButtonAction.PREVIOUS -> interactor.skipToPrevious()
            WearButtonMapper.ButtonAction.NEXT -> interactor.skipToNext()
            else -> result = false
        }
        return result
    }

    /**
     * The UI exit is posted to the main thread, while the holder resumes at once on the calling
     * thread.
     */
    fun exitAmbient() {
        mainHandler.post { mediaUi.exitAmbientMode() }
        mediaControllerHolder?.resume()
    }

    @MainThread
    fun resume() {
        mediaControllerHolder?.run {
            backend?.addStateListener(sessionListener)
        }
        mediaControllerHolder?.run {
            backend?.addActiveKey("KEY_MEDIA_CONTENTS")
        }
        registerListener()
    }

    @MainThread
    fun stopTicking() {
        tickMonitor.disable()
    }

    /**
     * Removes the listener and the active key, with false as the second argument, and sets
     * needsRegistration so the next resume or refreshListener attaches again.
     */
    fun unregisterListener() {
        mediaControllerHolder?.run {
            backend?.removeStateListener(sessionListener)
        }
        mediaControllerHolder?.run {
            backend?.removeActiveKey("KEY_MEDIA_CONTENTS",false)
        }
        needsRegistration = true
    }

    @MainThread
    fun refreshListener() {
        registerListener()
    }

    @MainThread
    fun setMediaContentsEnabled(enabled: Boolean) {
        needsRegistration = true
        mediaControllerHolder?.run {
            backend?.removeActiveKey("KEY_MEDIA_CONTENTS", !enabled)
        }
    }

    @VisibleForTesting
    fun updateClock() {
        // The pattern follows the system 24-hour setting: at 13:05 it gives 13:05 with HH:mm and
        // 1:05 with h:mm.
        val formatter = if (DateFormat.is24HourFormat(activity)) {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("h:mm", Locale.getDefault())
        }
        val time = formatter.format(Date())
        mediaUi.resetUi(time)
        // Each tick also asks the finish manager to check whether to finish.
        TimeOutFinishManager.getInstance().checkFinish()
    }
}

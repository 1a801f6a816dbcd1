/*
 * Forwards button, volume and seek input from the views to a MediaControlBackend. The command sent
 * depends on what the shared PlaybackControlState says each button currently means.
 * updateMediaInfo caches the custom-action strings and the seek, rewind and fast-forward
 * capabilities from each status. It must run before clicks so that custom actions and seeks have
 * data: until then the strings are empty and the flags are false. Most touch handlers also restart
 * the TimeOutFinishManager timer.
 */
package com.samsung.android.mediacontroller.ui.control

import android.media.session.PlaybackState
import android.util.Log
import android.view.KeyEvent
import com.samsung.android.mediacontroller.backend.CustomActionInfo
import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.control.TimeOutFinishManager
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.NextType
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.PlayState
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.SkipType

/**
 * Forwards button actions from the views to [mediaBackend].
 */
class MediaInteractor(
        private val controlButtonState: PlaybackControlState,
        private val mediaBackend: MediaControlBackend
) {

    fun getBackend(): MediaControlBackend = mediaBackend

    private val controllerLogger by lazy { ControllerLogger() }
    /**
     * Action strings of the session's custom actions at index 0 and 1, or empty when there is no
     * such action.
     */
    private var customActionZero = ""
    private var customActionOne=""
    /**
     * All three stay false until updateMediaInfo sees session data. Until then seekBackward and
     * seekForward send nothing.
     */
    private var canRewind = false
    private var canFastForward = false
    private var canSeek = false

    /**
     * A missing action, or one whose action is null, stores an empty string.
     */
    private fun setCustomActionOne(action: CustomActionInfo?) {
        this.customActionOne = action?.action?.toString() ?: ""
    }

    private fun setCustomActionZero(action: CustomActionInfo?) {
        this.customActionZero = action?.action?.toString() ?: ""
    }

    fun onPreviousTouch() {
        controllerLogger.logAudioOutput()
        TimeOutFinishManager.getInstance().resetTimer()
    }

    /**
     * The previous button's meaning comes from the skip state. Any other value sends nothing, but
     * the timer is still reset.
     */
    fun onPreviousClick() {
        when (controlButtonState.getSkipState()) {
        SkipType.PREVIOUS -> {
            mediaBackend.sendPrevious()
            controllerLogger.logPrevious()
        }
        SkipType.REWIND -> {
            mediaBackend.sendMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND)
        }
        SkipType.CUSTOM_ZERO -> {
            mediaBackend.sendCustomAction(customActionZero, null)
        }
        else -> {

        }
        }
        TimeOutFinishManager.getInstance().resetTimer()
    }

    /**
     * The next button maps NEXT, FAST_FORWARD and the two custom slots. Unknown values send
     * nothing, but the timer is still reset.
     */
    fun onNextClick() {
        when (controlButtonState.getNextState()) {
        NextType.NEXT -> {
            mediaBackend.sendNext()
            controllerLogger.logNext()
        }
        NextType.FAST_FORWARD -> {
            mediaBackend.sendMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        }
        NextType.CUSTOM_ZERO -> {
            mediaBackend.sendCustomAction(customActionZero, null)
        }
        NextType.CUSTOM_ONE -> {
            mediaBackend.sendCustomAction(customActionOne, null)
        }
        else -> {

        }
        }
        TimeOutFinishManager.getInstance().resetTimer()
    }

    fun onVolumeInput(isBezel: Boolean) {
        controllerLogger.logVolume(isBezel)
        TimeOutFinishManager.getInstance().resetTimer()
    }

    fun decreaseVolume() {
        Log.d("MediaInteractCallback", "decreaseVolume")
        mediaBackend.sendVolumeDown()
    }

    fun increaseVolume() {
        Log.d("MediaInteractCallback", "increaseVolume")
        mediaBackend.sendVolumeUp()
    }

    /**
     * Acts only when the left button is previous or rewind. It seeks with a -10500 offset when
     * seeking is supported, otherwise it sends the rewind key if allowed. The timer is not reset
     * here.
     */
    fun seekBackward(progress: Int, duration: Int) {

        if (controlButtonState.getSkipState() == SkipType.PREVIOUS ||
            controlButtonState.getSkipState() == SkipType.REWIND) {
            if (canSeek) {
                mediaBackend.calculateSeekPosition(
                        progress.toLong(), duration.toLong(), -10500L)
            } else if (canRewind) {
                mediaBackend.sendMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND)
            }
        }
    }

    fun seekForward(progress: Int, duration: Int) {
        if (controlButtonState.getNextState() == NextType.NEXT ||
            controlButtonState.getNextState() == NextType.FAST_FORWARD) {
            // Seeks only if the offset stays inside the duration, otherwise it falls back to
            // fast-forward. For example, progress 50000 and duration 55000 gives 60500 > 55000, so
            // the fast-forward key is sent when supported.
            if (canSeek && duration > (progress + 10500L)) {
                mediaBackend.calculateSeekPosition(
                        progress.toLong(), duration.toLong(), 10500L)
            } else if (canFastForward) {
                mediaBackend.sendMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            }
        }
    }

    /**
     * The logger receives every status, even null. A null status changes nothing else. Missing
     * session data clears both custom actions but keeps the previous capability flags.
     */
    fun updateMediaInfo(info: MediaControlStatus?) {
        controllerLogger.setStatus(info)
        info ?: return
        val data = info.sessionData
        if (data == null) {
            setCustomActionZero(null)
            setCustomActionOne(null)
            return
        }
        setCustomActionZero(data.getCustomAction(0))
        setCustomActionOne(data.getCustomAction(1))
        canSeek = data.supportsSeekTo()
        canRewind = data.hasAction(PlaybackState.ACTION_REWIND)
        canFastForward = data.hasAction(PlaybackState.ACTION_FAST_FORWARD)
    }

    /**
     * return [Boolean] success or failure of toggle
     */
    fun togglePlayPause(): Boolean {
        // Returns false only when the play state is neither PLAY nor PAUSE. The timer is reset in
        // every case.
        var result = true
        when (controlButtonState.getPlayState()) {
            PlayState.PLAY -> {
                mediaBackend.sendPlay()
                controllerLogger.logPlay()
            }
            PlayState.PAUSE -> {
                mediaBackend.sendPause()
                controllerLogger.logPause()
            }
            else -> {
                result = false
            }
        }
        TimeOutFinishManager.getInstance().resetTimer()
        return result

    }

    /**
     * Sends next directly, whatever the next button currently means.
     */
    fun skipToNext() {
        mediaBackend.sendNext()
        controllerLogger.logNext()
    }

    fun skipToPrevious() {
        mediaBackend.sendPrevious()
        controllerLogger.logPrevious()
    }

}

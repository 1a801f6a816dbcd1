/*
 * Turns each MediaControlStatus into calls on MediaControlsUi: the title, subtitle, app icon,
 * progress bar, mute state and the play/pause and corner buttons. onMediaChanged first refreshes
 * the shared buttonState from the session data, then calls updateState. updateState returns early
 * while the UI is not ready. Otherwise it resets the views and fills a fixed title for the
 * no-track, no-session and no-app states, and hands INVALID and SESSION_EXIST to updateViews.
 * updateViews chooses the text, resets progress when the item changes (tracked through
 * lastMediaId), and maps buttonState's play, skip and next values onto the buttons.
 */
package com.samsung.android.mediacontroller.ui.control

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.CustomActionInfo
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.NextType
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.PlayState
import com.samsung.android.mediacontroller.ui.control.PlaybackControlState.SkipType

/**
 * Interacts with [mediaControlsUi].
 *
 */
class MediaControlsPresenter(
        activity: Activity,
        private val mediaControlsUi: MediaControlsUi
) {
    private val previousIcon: Drawable by lazy {
        activity.getDrawable(R.drawable.ic_media_previous)
    }
    private val nextIcon: Drawable by lazy {
        activity.getDrawable(R.drawable.ic_media_next)
    }
    private val rewindIcon: Drawable by lazy {
        activity.getDrawable(R.drawable.ic_controller_watch_btn_rewind_22)
    }
    private val fastForwardIcon: Drawable by lazy {
        activity.getDrawable(R.drawable.ic_controller_watch_btn_forward_22)
    }
    private val previousText: String by lazy {
        activity.getString(R.string.previous_text)
    }
    private val nextText: String by lazy {
        activity.getString(R.string.next_text)
    }

    /**
     * Last-resort title, used when the title, artist and application label are all empty.
     */
    private val resumeText: String by lazy { activity.resources.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB) }
    private val emptyText = ""

    /**
     * Set from outside through setButtonState. While it is null, all three button `when` blocks in
     * updateViews fall to their else branch: the play button is reset and both corner buttons show
     * their default icons, disabled.
     */
    private var buttonState: PlaybackControlState? = null

    private val logger: Logger by lazy { Logger("MediaControlsContents") }

    /**
     * True only with session data and a state of SESSION_EXIST or INVALID, because NO_TRACK_INFO
     * is excluded here from isActive's three states.
     */
    private fun isPlayable(info: MediaControlStatus) = isActive(info)
            && (info.controlState != ErrorType.NO_TRACK_INFO)

    /**
     * Needs both session data and one of three control states. The result picks the play-button
     * delay, 5 when active and 11 otherwise.
     */
    private fun isActive(info: MediaControlStatus) = (info.sessionData != null) &&
            (info.controlState == ErrorType.SESSION_EXIST ||
                    info.controlState == ErrorType.NO_TRACK_INFO ||
                    info.controlState == ErrorType.INVALID)

    fun setButtonState(state: PlaybackControlState?) {
        buttonState = state
    }

    /**
     * Prefers the action's icon over its drawable. With neither, or with no action at all, the
     * right button falls back to the next icon, disabled and unlabelled.
     */
    private fun updateCustomButton(info: CustomActionInfo?) {
        if (info != null) {
            val icon = info.icon
            val drawable = info.iconDrawable
            if (icon != null) {
                mediaControlsUi.setUpperRightIcon(icon, info.name.toString(),
                        true)
            } else if (drawable != null) {
                mediaControlsUi.setUpperRightDrawable(drawable,
                        info.name.toString(), true)
            } else {
                mediaControlsUi.setUpperRightDrawable(nextIcon,
                        "", false)
            }
        } else {
            mediaControlsUi.setUpperRightDrawable(nextIcon, "", false)
        }
    }

    private val context: Context = activity.baseContext

    /**
     * Package name, title and artist of the last item shown, concatenated. It stays empty until
     * the first non-empty id is seen.
     */
    private var lastMediaId = ""

    /**
     * Reached only from updateState, for INVALID or SESSION_EXIST, after buttonState has been
     * refreshed by onMediaChanged.
     */
    private fun updateViews(info: MediaControlStatus) {
        val data = info.sessionData
        // Without session data only INVALID changes anything: a full reset, play/pause and volume
        // disabled, and the progress view made visible. Any other state leaves the views
        // untouched.
        if (data == null) {
            if (info.controlState == ErrorType.INVALID) {
                resetViews(info)
                mediaControlsUi.setPlayPauseEnabled(false)
                mediaControlsUi.setVolumeEnabled(false)
                mediaControlsUi.setProgressVisibility(View.VISIBLE)
            }
            return
        }

        mediaControlsUi.setProgressVisibility(View.GONE)

        val title = data.title
        val artist = data.artist
        val position = data.position

        val mediaId = StringBuilder()
        logger.debug("updateViews() :" +
                "${mediaId}" +
                " / ${data.title}" +
                " / ${data.artist}" +
                " / $position")

        val applicationLabel: String
        val mediaAppInfo = info.appInfo
        if (mediaAppInfo != null) {
            mediaControlsUi.setAppIconBitmap(mediaAppInfo.appIcon)
            applicationLabel = mediaAppInfo.applicationLabel
            if (info.targetType == ControlTargetType.LOCAL) {
                mediaControlsUi.setLocalAppPackageName(mediaAppInfo.appPackageName)
            }
            mediaId.append(mediaAppInfo.appPackageName)
        } else {
            applicationLabel = ""
        }
        val newTitle: String?
        val newArtist: String

        // Session text is used when the session is playable or there is no app label. For example,
        // an empty title with artist "A" shows "A" as the title and no subtitle. A non-playable
        // INVALID status with label "L" shows "L" regardless of metadata.
        if (isPlayable(info) || TextUtils.isEmpty(applicationLabel)) {
            if (!TextUtils.isEmpty(title)) {
                newTitle = title
                newArtist = artist
            } else if (!TextUtils.isEmpty(artist)) {
                newTitle = artist
                newArtist = ""
            } else {
                if (TextUtils.isEmpty(applicationLabel)) {
                    newTitle = resumeText
                    newArtist = emptyText
                } else {
                    newTitle = applicationLabel
                    newArtist = ""
                }
            }
        } else {
            newTitle = applicationLabel
            newArtist = ""
        }
        mediaId.append(title)
        mediaId.append(artist)
        mediaControlsUi.setTitle(newTitle ?: "")
        mediaControlsUi.setSubtitle(newArtist)
        mediaControlsUi.setDeviceIcon(info.targetType == ControlTargetType.LOCAL)

        // Example: the first item "pkgT1A1" only records the id. A later "pkgT2A1" differs from a
        // non-empty previous id, so progress is reset. An empty id never replaces the stored one.
        if (!TextUtils.isEmpty(mediaId) &&
                !TextUtils.equals(lastMediaId, mediaId)) {
            // no need to refresh progress if metadata is empty.
            if (!TextUtils.isEmpty(lastMediaId)) {
                logger.info("media data changed : $mediaId / $lastMediaId")
                mediaControlsUi.resetProgress()
            }
            lastMediaId = mediaId.toString()
        }

        // PLAY means the button will send play (see MediaInteractor.togglePlayPause), so the
        // content is paused: auto-progress stops and the paused look is shown. PAUSE means
        // playback is running.
        when (buttonState?.getPlayState()) {
            PlayState.PLAY -> {
                mediaControlsUi.stopAutoProgress()
                mediaControlsUi.showPaused()
            }

            PlayState.PAUSE -> {
                mediaControlsUi.startAutoProgress(data.isPositionIncreased)
                mediaControlsUi.showPlaying()
            }

            else -> {
                mediaControlsUi.resetPlayButton()
                mediaControlsUi.stopAutoProgress()
            }
        }

        val duration = data.duration
        // The bar is hidden for a negative position, a position past the end, or a non-positive
        // duration. For example, position 5000 with duration 0 hides it, and position 5000 with
        // duration 4000 hides it too.
        if (position < 0 || duration < position || duration <= 0) {
            mediaControlsUi.hideProgressBar()
        } else {
            // The last update time is passed only while playing; otherwise 0 is sent.
            mediaControlsUi.updateProgress(position, duration,
                    if (data.isPlaying) data.lastPositionUpdateTime else 0L)
            mediaControlsUi.setPlaybackSpeed(data.playbackSpeed)
        }

        mediaControlsUi.updateMuteState(info.currentVolume == 0,
                info.isDnd)
        mediaControlsUi.onPlaybackStateChanged(isPlayable(info))
        mediaControlsUi.setPlayButtonDelay(if (isActive(info)) 5 else 11)
        mediaControlsUi.setPrefix(applicationLabel)
        // INVALID disables play/pause, volume and both corner buttons. The skip and next blocks
        // below still run afterwards and set the corner buttons again from buttonState.
        if (info.controlState == ErrorType.INVALID) {
            mediaControlsUi.setPlayPauseEnabled(false)
            mediaControlsUi.setUpperLeftDrawable(previousIcon, "", false)
            mediaControlsUi.setUpperRightDrawable(nextIcon, "", false)
            mediaControlsUi.setVolumeEnabled(false)
            logger.info("set INVALID data -- disable buttons " +
                    "${data.title} / ${data.artist}")
        } else {
            mediaControlsUi.setVolumeEnabled(true)
        }

        when(buttonState?.getSkipState()) {
            SkipType.PREVIOUS -> mediaControlsUi.setUpperLeftDrawable(
                    previousIcon, previousText, true)
            SkipType.REWIND -> mediaControlsUi.setUpperLeftDrawable(
                    rewindIcon, previousText, true)
            // If the session has no custom action at index 0, the left button keeps whatever was
            // set above.
            SkipType.CUSTOM_ZERO -> {
                val customAction = data.getCustomAction(0)
                if (customAction != null) {
                    val icon = customAction.icon
                    val drawable = customAction.iconDrawable

                    if (icon != null) {
                        mediaControlsUi.setUpperLeftIcon(icon, customAction.name.toString(), true)
                    } else if (drawable != null) {
                        mediaControlsUi.setUpperLeftDrawable(drawable, customAction.name.toString(), true)
                    } else {
                        mediaControlsUi.setUpperLeftDrawable(
                                previousIcon, "", false)
                    }
                }
            }
            else -> mediaControlsUi.setUpperLeftDrawable(
                    previousIcon, "", false)
        }

        when(buttonState?.getNextState()) {
            NextType.NEXT -> mediaControlsUi.setUpperRightDrawable(
                    nextIcon, nextText, true)
            NextType.FAST_FORWARD -> mediaControlsUi.setUpperRightDrawable(
                    fastForwardIcon, nextText, true)
            // The right button can show custom action 0 or 1, matching what
            // MediaInteractor.onNextClick sends for these values.
            NextType.CUSTOM_ZERO -> updateCustomButton(data.getCustomAction(0))
            NextType.CUSTOM_ONE -> updateCustomButton(data.getCustomAction(1))
            else -> mediaControlsUi.setUpperRightDrawable(nextIcon, "", false)
        }

        // A blocked play/pause overrides any play/pause state set above.
        if (info.playPauseBlock.isEnabled) {
            mediaControlsUi.setPlayPauseEnabled(false)
        }
    }

    /**
     * Puts the controls into a neutral state: paused look, no progress bar, corner buttons
     * disabled with their default labels, and no subtitle, app icon or artwork. The title is left
     * for the caller to set.
     */
    private fun resetViews(info: MediaControlStatus) {
        mediaControlsUi.stopAutoProgress()
        mediaControlsUi.showPaused()
        mediaControlsUi.hideProgressBar()
        mediaControlsUi.setUpperLeftDrawable(previousIcon, previousText, false)
        mediaControlsUi.setUpperRightDrawable(nextIcon, nextText, false)
        mediaControlsUi.setSubtitle("")
        mediaControlsUi.setAppIconBitmap(null)
        mediaControlsUi.setArtwork(null)
        mediaControlsUi.setPlayButtonDelay(if (isActive(info)) 5 else 11)

        // The progress view stays visible only while the UI is waiting for playback to resume.
        if (mediaControlsUi.isWaitingForResumePlayback()) {
            mediaControlsUi.setProgressVisibility(View.VISIBLE)
        } else {
            mediaControlsUi.setProgressVisibility(View.GONE)
        }
    }

    /**
     * The button state is updated before updateState so that updateViews reads values that match
     * this status. Without session data the previous button state is kept.
     */
    fun onMediaChanged(controller: ControlBackendProvider?, mediaControlInfo: MediaControlStatus) {
        buttonState?.let { state ->
            val data = mediaControlInfo.sessionData
            if (data != null) {
                state.update(data.playbackState,
                        data.supportsPrevious(), data.supportsNext(),
                        data.supportsSeekTo(), data.isReserveSpaceForPrevious,
                        data.isReserveSpaceForNext, data.customActionCount)
            }
        }

        updateState(mediaControlInfo)
    }

    /**
     * Does nothing until the UI reports ready, so any status that arrives earlier is dropped
     * rather than replayed.
     */
    private fun updateState(info: MediaControlStatus) {
        if (!mediaControlsUi.isReady) {
            logger.info("mediaControlsUi is not ready")
            return
        }

        // INVALID and SESSION_EXIST skip this reset because updateViews manages its own.
        if (info.controlState != ErrorType.INVALID &&
                info.controlState != ErrorType.SESSION_EXIST) {
            resetViews(info)
        }
        // NO_TRACK_INFO without app info sets no title, so the title shown earlier remains.
        when (info.controlState) {
            ErrorType.NO_TRACK_INFO -> {
                // App exists but there is no meta data
                val mediaAppInfo = info.appInfo
                if (mediaAppInfo != null) {
                    mediaControlsUi.setTitle(mediaAppInfo.applicationLabel)
                    mediaControlsUi.setAppIconBitmap(mediaAppInfo.appIcon)
                    mediaControlsUi.setArtwork(null)
                }
            }
            ErrorType.NO_SESSION_INFO -> {
                mediaControlsUi.setTitle(context.getString(
                        R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB))
                mediaControlsUi.setAppIconBitmap(null)
                mediaControlsUi.setArtwork(null)
            }
            ErrorType.NO_MEDIA_APPS -> {
                mediaControlsUi.setTitle(context.getString(R.string.no_information))
                mediaControlsUi.setAppIconBitmap(null)
                mediaControlsUi.setArtwork(null)
            }
            ErrorType.INVALID, ErrorType.SESSION_EXIST -> {
                updateViews(info)
            }
            else -> {}
        }
        // Applied for every control state after the per-state branch. For SESSION_EXIST and
        // INVALID this repeats values that updateViews has already set.
        mediaControlsUi.setDeviceIcon(info.targetType == ControlTargetType.LOCAL)
        mediaControlsUi.updateButtonsForTarget()
        mediaControlsUi.updateMuteState(
                info.currentVolume == 0, info.isDnd)
        info.appInfo?.let { app ->
            if (info.targetType == ControlTargetType.LOCAL) {
                mediaControlsUi.setLocalAppPackageName(app.appPackageName)
            }
        }
        mediaControlsUi.onPlaybackStateChanged(
                isPlayable(info))
    }

}

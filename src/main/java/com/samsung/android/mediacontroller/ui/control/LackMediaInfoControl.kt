/*
 * Drives the media card shown when there is no usable session: it disables skipping, picks the
 * title from the controlState of a MediaControlStatus, and lets play/pause try to resume playback.
 * initialize must run first, because it binds the views, picks the local or remote backend by
 * target type and builds the timeout timer before calling resetViews and refresh. Later status
 * changes arrive through refresh. A play/pause tap shows progress, sends a resume request and
 * starts the timer. Either the local resume callback or the timer finishing sets timedOut, which
 * changes what the next LOCAL tap does. onStop stops the timer and cancels any pending resume.
 */
package com.samsung.android.mediacontroller.ui.control

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.connectivity.ConnectivityDialog
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.time.IntervalTimer
import java.util.concurrent.TimeUnit

class LackMediaInfoControl(activity: Activity, onClickTopArea: () -> Unit): CommonMediaController(activity, onClickTopArea)
{
    private val logger = Logger("LackMediaInfoUi")
    private var localSession: LocalMediaController? = null
    private var remoteSession: RemoteBackendProvider? = null
    private var timeoutTimer: IntervalTimer? = null
    /**
     * Set by the local resume callback or by the timer finishing, cleared in initialize and on
     * each timed-out LOCAL tap, and read only by the LOCAL branch of onPlayPauseClick.
     */
    private var timedOut = false

    /**
     * Last status passed to initialize or refresh; onPlayPauseClick reads its controlState and
     * appInfo.
     */
    private var mediaControlInfo: MediaControlStatus? = null
    /**
     * Set only in initialize; resetViews uses it for the previous and next content descriptions.
     */
    private var context: Context? = null

    /**
     * Skip actions do nothing here, in line with the previous and next buttons that resetViews
     * disables.
     */
    override fun onSkipPrevious(longPress: Boolean) {
    }

    override fun onSkipNext(longPress: Boolean) {
    }


    /**
     * Puts the card in its idle look: the watch icon for LOCAL and the phone icon for any other
     * target type, the paused state, previous and next buttons disabled and dimmed to 0.7 alpha,
     * play/pause disabled and an empty subtitle. refresh then enables what each state allows.
     */
    private fun resetViews() {
        if(targetType == ControlTargetType.LOCAL)
            deviceIconView?.setImageResource(R.drawable.ic_icon_watch)
        else
            deviceIconView?.setImageResource(R.drawable.ic_icon_phone)
        showPaused()
        upperLeftButton?.run {
            setImageResource(R.drawable.ic_media_previous)
            contentDescription = this@LackMediaInfoControl.context?.run {
                getString(R.string.previous_text)
            }
            isEnabled = false
            alpha = 0.7f
        }
        upperRightButton?.run {
            setImageResource(R.drawable.ic_media_next)
            contentDescription = this@LackMediaInfoControl.context?.run{
                getString(R.string.next_text)
            }
            isEnabled = false
            alpha = 0.7f
        }
        playPauseEnabled = false
        subtitleText = ""
    }

    private fun startLocalWait() {
        progressVisibility = View.VISIBLE
        // This callback hides the progress and sets timedOut, the same effect as the timer
        // finishing, so whichever comes first arms the app-launch path of the next tap.
        localSession?.backend?.sendResume {
            progressVisibility = View.GONE
            timedOut = true
        }
        timeoutTimer?.start()
    }

    fun initialize(
        activity:Activity,
        lifecycleOwner: LifecycleOwner,
        parent: ViewGroup,
        mediaCallback: MediaInteractor?,
        type: ControlTargetType?,
        mediaControlInfo: MediaControlStatus) {
        context = activity.baseContext
        super.bindViews(parent, mediaCallback, type)
        this.mediaControlInfo = mediaControlInfo

        // targetType is read only after bindViews has run; an unsupported type leaves both
        // sessions null, so later resume and cancel calls do nothing.
        when(targetType) {
            ControlTargetType.REMOTE -> remoteSession = RemoteBackendProvider.getInstance()
            ControlTargetType.LOCAL -> localSession = LocalMediaController.getInstance()
            else -> logger.warn("not supported type : $targetType")
        }
        logger.debug("initialize $targetType / $mediaControlInfo")

        // The timer is tied to the lifecycle owner's lifecycle and runs for 16 seconds; its finish
        // listener ends a resume wait that got no callback by hiding the progress and setting
        // timedOut.
        timeoutTimer = IntervalTimer(TimeUnit.SECONDS.toMillis(8), lifecycleOwner.lifecycle).apply {
            durationMillis = TimeUnit.SECONDS.toMillis(16)
            addOnFinishListener {
                logger.warn("backend does not send failed callback")
                progressVisibility = View.GONE
                timedOut = true
            }
        }
        // Cleared on every initialize, so the first tap after it always starts with a wait.
        timedOut = false

        // resetViews runs before refresh so that the state-specific setup overrides the idle
        // defaults, for example play/pause going from disabled to enabled for NOT_CONNECTED.
        resetViews()
        refresh(mediaControlInfo)
    }

    private fun setupViewForNotConnected() {
        logger.verbose("setupViewForNotConnected $targetType")
        appIconBitmap = null
        // Falls back to an empty title when titleView is null, because the resources are taken
        // from that view.
        titleText = titleView?.resources?.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB)?:""
        titleView?.setForceFocus(true)
        playPauseEnabled = true
    }

    private fun setupViewForResumePlayback() {
        logger.verbose("setupViewForResumePlayback $targetType")
        appIconView?.visibility = View.INVISIBLE
        titleView?.setText(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
        titleView?.setForceFocus(true)
        playPauseEnabled = true
        volumeEnabled = true
    }

    private fun setupViewForNoInformation() {
        logger.verbose("setupViewForResumePlayback $targetType")
        appIconView?.visibility = View.INVISIBLE
        titleView?.setText(R.string.no_information)
        titleView?.setForceFocus(true)
        playPauseEnabled = true
        volumeEnabled = true
    }

    /**
     * Maps controlState to the card content and always ends with setReady(true), even for the
     * states logged as impossible. Volume is set after each setup helper, so NO_MEDIA_APPS ends
     * with volume disabled even though setupViewForNoInformation enables it.
     */
    fun refresh(mediaControlInfo: MediaControlStatus) {
        logger.debug("refresh $mediaControlInfo")
        this.mediaControlInfo = mediaControlInfo

        when(mediaControlInfo.controlState) {
            ErrorType.NO_MEDIA_APPS -> {
                setupViewForNoInformation()
                volumeEnabled = false
            }
            ErrorType.NOT_CONNECTED -> {
                setupViewForNotConnected()
                volumeEnabled = false
            }
            ErrorType.NO_SESSION_INFO -> {
                setupViewForResumePlayback()
                volumeEnabled = true
            }
            ErrorType.SESSION_EXIST -> {
                // wrong UI case
                logger.error("A condition that cannot occur")
            }
            // Shows the last track's text without playback. Title and subtitle are replaced only
            // when the title is non-empty, a non-empty artist is written to subtitleText even when
            // the title is empty, and a null sessionData clears both texts.
            ErrorType.INVALID -> {
                appIconView?.visibility = View.INVISIBLE
                playPauseEnabled = false
                val info = mediaControlInfo.sessionData
                if(info != null) {
                    val songTitle = info.title
                    if (!TextUtils.isEmpty(songTitle)) {
                        this.title = songTitle
                        titleView?.text = songTitle
                        subtitle = info.artist
                        subtitleView?.text = subtitle
                    }
                    if (!TextUtils.isEmpty(info.artist)) {
                        subtitleText = info.artist
                    }
                    updateContentDescription()
                }
                else {
                    titleText = ""
                    subtitleText = ""
                }
                titleView?.setForceFocus(false)
                subtitleView?.setForceFocus(false)
                volumeEnabled = false
            }
            else -> {
                logger.error("A condition that cannot occur")
            }
        }
        setReady(true)
    }

    /**
     * A REMOTE tap opens the connectivity dialog when the last status is NOT_CONNECTED and
     * otherwise requests a resume. LOCAL taps follow the timedOut flag, and other target types do
     * nothing.
     */
    override fun onPlayPauseClick() {
        when (targetType) {
            ControlTargetType.REMOTE -> {
                if (mediaControlInfo?.controlState == ErrorType.NOT_CONNECTED) {
                    ConnectivityDialog().showConnectivityDialog(activity)
                } else {
                    progressVisibility = View.VISIBLE
                    // The remote callback only hides the progress and does not set timedOut, which
                    // is read only for LOCAL targets.
                    remoteSession?.sessionManager?.sendResume {
                        progressVisibility = View.GONE
                    }
                    timeoutTimer?.start()
                }
            }
            ControlTargetType.LOCAL -> {
                // A LOCAL first tap only waits. Once a wait has timed out, the next tap tries to
                // open the music app instead. A failed launch sets launchFailed and starts
                // another wait.
                if(timedOut) {
                    // Starts as failed, so each branch only has to report success: with appInfo
                    // the stored package name is launched, otherwise launchMusicAppFallback is
                    // tried.
                    var launchFailed = true
                    if(mediaControlInfo?.appInfo != null) {
                        launchFailed = !launchMusicApp(mediaControlInfo?.appInfo?.appPackageName)
                    }
                    else {
                        launchFailed = !launchMusicAppFallback()
                    }
                    // Cleared before branching, so after a successful launch the next tap again
                    // starts with a wait.
                    timedOut = false
                    if(launchFailed) {
                        startLocalWait()
                    }
                    else {
                        // Play/pause is re-enabled 1000 ms after a successful launch; posting it
                        // on the button runs it on the UI thread.
                        playPauseButton?.postDelayed({ playPauseEnabled = true }, 1000)
                    }
                }
                else {
                    startLocalWait()
                }
            }
            else -> {}
        }
    }

    /**
     * Stops the timeout timer and cancels the pending resume on whichever backend initialize
     * picked; other target types cancel nothing.
     */
    override fun onStop() {
        timeoutTimer?.stop()
        when (targetType) {
            ControlTargetType.REMOTE -> {
                remoteSession?.sessionManager?.cancelResume()
            }
            ControlTargetType.LOCAL -> {
                localSession?.backend?.cancelResume()
            }
            else -> {}
        }
    }
}

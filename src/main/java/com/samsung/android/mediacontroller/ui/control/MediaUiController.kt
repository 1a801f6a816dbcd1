package com.samsung.android.mediacontroller.ui.control

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.ui.view.MarqueeEnabledTextView

class MediaUiController(
    private val activity: Activity,
    private val mediaControlsUi: MediaControlsUi?,
    private val mediaControlsContents: MediaControlsPresenter,
    controlTargetType: ControlTargetType,
    private val topAreaClickListener: () -> Unit
) {
    private val logger = Logger("MediaUi")
    private var targetType = ControlTargetType.REMOTE
    private var contentsContainer: ViewGroup? = null
    private val sessionStore = ControllerLogger()
    private var controlsSource: PlaybackControlState? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var contentsListener: MediaInteractor? = null
    private var ambientChanged: Boolean = false
    private var ambientMode: Boolean = false
    private var lackInfoUi: LackMediaInfoControl? = null
    private var currentState: ControlCallback? = null

    init {
        this.targetType = controlTargetType
    }

    /**
     * Clearing first keeps only one contents layout inside the container at a time.
     */
    private fun inflateLayout(layoutId: Int) {
        contentsContainer?.removeAllViews()
        contentsContainer?.addView(LayoutInflater.from(activity).inflate(layoutId, null))
    }

    /**
     * If the lack-info control is already current, it is only refreshed. Otherwise the current
     * state is stopped and a new control is built. That control is initialized only when
     * bindRootView has supplied both a lifecycle owner and a container. Without them it still
     * becomes current, but uninitialized.
     */
    private fun showLackMediaInfoUi(mediaControlInfo: MediaControlStatus) {
        logger.debug("useLackMediaInfoUi ")

        (currentState as? LackMediaInfoControl)?.also {
            lackInfoUi = it
            it.refresh(mediaControlInfo)
        } ?: run {
            currentState?.onStop()
            inflateLayout(R.layout.controls_contents)
            LackMediaInfoControl(
                activity,
                topAreaClickListener
            ).apply {
                lackInfoUi = this
                currentState = this
                lifecycleOwner?.also { ownner ->
                    contentsContainer?.also {
                        initialize(
                            activity,
                            ownner,
                            it,
                            contentsListener,
                            this@MediaUiController.targetType,
                            mediaControlInfo
                        )
                    }
                }
            }
        }
    }

    private fun showMediaControlsUi(
        manager: ControlBackendProvider?,
        mediaControlInfo: MediaControlStatus
    ) {
        logger.verbose("useMediaControlsUi")
        // No-op while the controls UI is already current. So the updateMediaControls call below
        // runs only on a switch, and content updates after that must call updateMediaControls
        // directly.
        if (currentState !is MediaControlsUi) {
            currentState?.onStop()
            inflateLayout(R.layout.controls_contents)
            contentsContainer?.let {
                mediaControlsUi?.attach(
                    it,
                    contentsListener,
                    targetType
                )
            }

            (lackInfoUi as? CommonMediaController)?.let {
                (mediaControlsUi as? CommonMediaController)?.apply {
                    titleText = it.titleText ?: ""
                    val mtextViewTitle = titleView as? MarqueeEnabledTextView ?: titleView
                    mtextViewTitle?.text = titleText
                    val mMarqueeEnabledTextViewTitle = titleView as? MarqueeEnabledTextView ?: titleView
                    mMarqueeEnabledTextViewTitle?.setForceFocus(true)

                    subtitleText = it.subtitleText
                    val mtextViewSubtitle = subtitleView as? MarqueeEnabledTextView ?: subtitleView
                    mtextViewSubtitle?.text = subtitleText
                    val mMarqueeEnabledTextViewSubtitle = subtitleView as? MarqueeEnabledTextView ?: subtitleView
                    mMarqueeEnabledTextViewSubtitle?.setForceFocus(true)

                }
            }

            currentState = mediaControlsUi
            mediaControlsContents.setButtonState(controlsSource)
            // Passes ambientChanged, not ambientMode, so in ambient mode with no pending change
            // this calls onVisibilityChanged(false). The flag is cleared so a change given to
            // bindRootView is applied only once.
            if (ambientMode || ambientChanged) {
                currentState?.onVisibilityChanged(ambientChanged)
                ambientChanged = false
            }
            updateMediaControls(manager, mediaControlInfo)
        }
    }

    fun stopMediaControls() {
        mediaControlsUi?.setScreenOnBlock()
    }

    fun enableMediaControls(
        manager: ControlBackendProvider,
        mediaControlInfo: MediaControlStatus
    ) {
        logger.verbose("enableMediaControls")
        // Same check that showMediaControlsUi repeats, so repeated calls do not re-inflate.
        if ((currentState as? MediaControlsUi) == null) {
            showMediaControlsUi(manager, mediaControlInfo)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindRootView(
        rootView: FrameLayout,
        mediaInteractor: MediaInteractor?,
        controlsSource: PlaybackControlState?,
        lifecycleOwner: LifecycleOwner?,
        ambientChanged: Boolean
    ) {
        // Must run before any show call, because those need the container, lifecycle owner and
        // listener stored here.
        this.controlsSource = controlsSource
        this.lifecycleOwner = lifecycleOwner
        this.contentsListener = mediaInteractor
        this.ambientChanged = ambientChanged

        contentsContainer = rootView.findViewById(R.id.contents)
        // The progress view is looked up when the delay ends, inside whatever layout the container
        // holds by then. Any exception from the lookup is dropped.
        contentsContainer?.postDelayed({
            try {
                contentsContainer?.findViewById<View>(R.id.media_control_root_progress)?.apply {
                    visibility = View.VISIBLE
                }
            } catch (ignore: Exception) {
            }
        }, 200)
    }

    fun updateMediaControls(
        manager: ControlBackendProvider?,
        mediaSessionInfo: MediaControlStatus
    ) {
        mediaControlsContents.onMediaChanged(manager, mediaSessionInfo)
    }

    fun refreshControls() {
        // Stops the current state but keeps it as current, so resetUi can start it again.
        currentState?.onStop()
        (mediaControlsUi as? CommonMediaController)?.apply {
            sessionStore.logDeviceSelect(isLinked(), targetType)
        }
    }

    fun resetUi(reason: String?) {
        currentState?.onStart()
    }

    fun enterAmbientMode(ambient: Boolean) {
        // Set whatever the argument is. It makes a later switch to the controls UI re-apply
        // visibility.
        ambientMode = true
        currentState?.onVisibilityChanged(ambient)
    }

    fun exitAmbientMode() {
        ambientMode = false
        currentState?.onExitAmbient()
        // Leaving ambient also calls setScreenOnBlock on the controls UI.
        stopMediaControls()
    }

    fun setAlbumArt(bitmap: Bitmap?) {
        mediaControlsUi?.setArtwork(bitmap)
    }

    fun showMediaInstructionsUi(
        mediaControlInfo: MediaControlStatus
    ) {
        logger.warn("useMediaInstructionsUi ")
        showLackMediaInfoUi(mediaControlInfo)
    }

}

/*
 * Swaps the contents container between two control views, the full media controls view and a
 * fallback view used when media info is lacking, and forwards lifecycle, ambient and artwork calls
 * to whichever one is current. bindRootView has to run before either show path, because it stores
 * the container, lifecycle owner, interactor and control state those paths read; while the
 * container is null, inflation and attachment are skipped. Each switch stops the previous control
 * before inflating a fresh layout. Media data goes to the presenter, not to the views directly.
 */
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

class MediaUiController(
    private val activity: Activity,
    private val mediaControlsUi: MediaControlsUi?,
    private val presenter: MediaControlsPresenter,
    controlTargetType: ControlTargetType,
    private val topAreaClickListener: () -> Unit
) {
    private val logger = Logger("MediaUi")
    private var targetType = ControlTargetType.REMOTE
    private var contentsContainer: ViewGroup? = null
    private val controllerLogger = ControllerLogger()
    private var controlState: PlaybackControlState? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var interactor: MediaInteractor? = null
    /**
     * Set by bindRootView; showMediaControlsUi uses it once as the visibility flag and then clears
     * it.
     */
    private var ambientChanged: Boolean = false
    private var ambientMode: Boolean = false
    /**
     * Keeps the most recent fallback view even after switching away, so its title and subtitle can
     * be copied into the media controls view.
     */
    private var lackInfoUi: LackMediaInfoControl? = null
    /**
     * The control that currently owns the container; every switch calls onStop on it first.
     */
    private var currentControl: ControlCallback? = null

    init {
        this.targetType = controlTargetType
    }

    private fun inflateLayout(layoutId: Int) {
        contentsContainer?.removeAllViews()
        // Clearing first keeps exactly one control layout in the container.
        contentsContainer?.addView(LayoutInflater.from(activity).inflate(layoutId, null))
    }

    private fun showLackMediaInfoUi(mediaControlInfo: MediaControlStatus) {
        logger.debug("useLackMediaInfoUi ")

        (currentControl as? LackMediaInfoControl)?.also {
            lackInfoUi = it
            it.refresh(mediaControlInfo)
        } ?: run {
            currentControl?.onStop()
            inflateLayout(R.layout.controls_contents)
            LackMediaInfoControl(
                activity,
                topAreaClickListener
            ).apply {
                lackInfoUi = this
                currentControl = this
                // Initialization runs only when both the lifecycle owner and the container are
                // set; otherwise the new fallback still becomes current but stays uninitialized.
                lifecycleOwner?.also { owner ->
                    contentsContainer?.also {
                        initialize(
                            activity,
                            owner,
                            it,
                            interactor,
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
        // Does nothing when the media controls view is already current.
        if (currentControl !is MediaControlsUi) {
            currentControl?.onStop()
            inflateLayout(R.layout.controls_contents)
            contentsContainer?.let {
                mediaControlsUi?.attach(
                    it,
                    interactor,
                    targetType
                )
            }

            // Carries the fallback's text across so the title does not blank out on the switch; a
            // null title becomes an empty string.
            lackInfoUi?.let {
                mediaControlsUi?.apply {
                    titleText = it.titleText ?: ""
                    titleView?.text = titleText
                    titleView?.setForceFocus(true)

                    subtitleText = it.subtitleText
                    subtitleView?.text = subtitleText
                    subtitleView?.setForceFocus(true)

                }
            }

            currentControl = mediaControlsUi
            // Reapplies the control state that bindRootView stored.
            presenter.setButtonState(controlState)
            // Example: if ambientMode is true and ambientChanged is false,
            // onVisibilityChanged(false) is called; if ambientChanged is true, the call passes
            // true and the flag is consumed.
            if (ambientMode || ambientChanged) {
                currentControl?.onVisibilityChanged(ambientChanged)
                ambientChanged = false
            }
            // Pushes the current status to the presenter after the view switch.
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
        if (currentControl !is MediaControlsUi) {
            showMediaControlsUi(manager, mediaControlInfo)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindRootView(
        rootView: FrameLayout,
        interactor: MediaInteractor?,
        controlState: PlaybackControlState?,
        lifecycleOwner: LifecycleOwner?,
        ambientChanged: Boolean
    ) {
        this.controlState = controlState
        this.lifecycleOwner = lifecycleOwner
        this.interactor = interactor
        this.ambientChanged = ambientChanged

        contentsContainer = rootView.findViewById(R.id.contents)
        // After 200 ms the progress view is shown if it is still in the container. Failures are
        // swallowed.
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
        presenter.onMediaChanged(manager, mediaSessionInfo)
    }

    fun refreshControls() {
        currentControl?.onStop()
        mediaControlsUi?.apply {
            controllerLogger.logDeviceSelect(isTopAreaClicked(), targetType)
        }
    }

    fun resetUi(reason: String?) {
        currentControl?.onStart()
    }

    /**
     * showMediaControlsUi also reads ambientMode when it switches views later.
     */
    fun enterAmbientMode(visible: Boolean) {
        ambientMode = true
        currentControl?.onVisibilityChanged(visible)
    }

    fun exitAmbientMode() {
        ambientMode = false
        currentControl?.onExitAmbient()
        // Calls setScreenOnBlock on the media controls view even when the fallback is current.
        stopMediaControls()
    }

    fun setAlbumArt(bitmap: Bitmap?) {
        mediaControlsUi?.setArtwork(bitmap)
    }

    fun showMediaInstructionsUi(
        mediaControlInfo: MediaControlStatus
    ) {
        logger.warn("useMediaInstructionsUi ")
        // Instructions are shown through the same fallback path as missing media info.
        showLackMediaInfoUi(mediaControlInfo)
    }

}

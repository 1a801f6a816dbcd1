/*
 * Runs a media control screen on top of CommonMediaController. It animates the progress bar
 * between position updates, turns rotary bezel scrolls into volume changes and tracks a resume
 * request that can time out into a toast. Each position update sets an anchor, basePosition at
 * wall time baseTimeMillis. IntervalTimer ticks then move the bar part of the way toward the
 * anchor plus the elapsed time scaled by playbackSpeed. A play tap while paused sets
 * waitingForResumePlayback, asks the backend to resume and posts showFailureToastRunnable;
 * playback starting, onStop or the lifecycle stop cancels it. The observer added in init routes
 * resume, pause and stop events to handlers that start or stop the timer and clear pending resume
 * state.
 */
package com.samsung.android.mediacontroller.ui.control

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.time.IntervalTimer
import com.samsung.android.mediacontroller.animation.ViewAnimator
import java.util.concurrent.TimeUnit
import com.samsung.android.sem.semSetToastUiType

class MediaControlsUi(activity: Activity, lifecycle: Lifecycle, onClickTopArea: () -> Unit) : CommonMediaController(activity, onClickTopArea) {

    companion object {
        private val LOGGER = Logger("MediaControlsUi")
        /**
         * The timer ticks every 166 ms normally; for 400 ms after a fresh position update,
         * updateProgress switches it to 100 ms.
         */
        private const val DEFAULT_TICK_INTERVAL_MS = 166L
        private const val FAST_TICK_INTERVAL_MS = 100L
        private const val INITIAL_DELAY_MS = 400L
    }

    /**
     * Used as a color filter over each non-null artwork bitmap.
     */
    private val overlayColor = activity.resources.getColor(R.color.album_art_overlay_color, null)
    /**
     * Lazy, but the tick listener in init calls getTimer, so it is created during construction.
     */
    private val intervalTimer: IntervalTimer by lazy {
        IntervalTimer(DEFAULT_TICK_INTERVAL_MS, lifecycle)
    }
    private val animator: ViewAnimator by lazy {
        ViewAnimator()
    }
    /**
     * True until the first valid position update arrives while playing. After that, later updates
     * while playing hide the bar, and resetProgress may clear the anchor; onLifecycleStop sets it
     * back to true.
     */
    private var initialUpdate = true
    /**
     * Anchor in ms of media position at this wall-clock time; 0 means not yet anchored, and the
     * next elapsed-time read stamps it.
     */
    private var baseTimeMillis: Long = 0
    private var basePosition: Long = 0
    /**
     * Wall time of the last pause; updateProgress moves the anchor only for updates stamped after
     * it.
     */
    private var lastSyncTime: Long = 0

    /**
     * Scales elapsed wall time: at 1.5, 1000 ms of wall time counts as 1500 ms of media.
     */
    private var playbackSpeed = 1.0f
    /**
     * Seconds before the failure toast fires; at 0 it is posted with no delay.
     */
    private var playButtonDelay = 0

    /**
     * Divisor for how far a tick closes the gap to the target: 3 moves a third of the way, 1.5 two
     * thirds. A fresh update sets 1.5, and each tick adds 0.5, so successive ticks use 1.5, 2,
     * 2.5, then 3 from then on.
     */
    private var progressFactor = 3f

    /**
     * While false, ticks leave the bar alone and startAutoProgress does not start the timer.
     */
    private var autoProgressEnabled = true
    /**
     * Set by onPausePlaying. startAutoProgress clears it after snapping the bar, and onPause reads
     * it to choose baseTimeMillis.
     */
    private var needsProgressReset = false
    /**
     * Once set, updateArtworkVisibility takes the fade-in path.
     */
    private var artworkCleared = false

    private var waitingForResumePlayback = false
    /**
     * Wall-clock deadline before which rotary scrolls are consumed but ignored.
     */
    private var screenOnBlockUntil = 0L

    private var localAppPackageName = ""
    private var playbackFailed = false

    /**
     * Posted 2 s after the local app is launched; it re-enables the button and hides the spinner.
     */
    private val hideProgressRunnable = Runnable {
        setPlayPauseEnabled(true)
        setProgressVisibility(View.GONE)
    }

    /**
     * Marks the resume as failed, then builds a toast for the target type: LOCAL gets a short
     * try-in-the-app message, REMOTE a long try-on-your-phone message, and other types get no
     * toast.
     */
    private val showFailureToastRunnable = Runnable {
        onResumePlaybackFailed()

        (when (getTargetType()) {
            ControlTargetType.LOCAL -> {
                Toast.makeText(getActivity(), getActivity().getString(R.string.can_not_play_try_in_the_app), Toast.LENGTH_SHORT)
            }

            ControlTargetType.REMOTE -> {
                Toast.makeText(getActivity(), R.string.can_not_play_try_on_your_phone, Toast.LENGTH_LONG)
            }

            else -> null
        })?.apply {
            // Anything thrown while cancelling the resume or setting the toast type is caught, so
            // show still runs.
            try {
                getInteractor()?.getBackend()?.cancelResume()
                semSetToastUiType(0)
            } catch (e: Exception) {
            } catch (e: Error) {
            }
            show()
        }
    }

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_STOP -> onLifecycleStop()
                else -> {}
            }
        })

        getTimer().addOnTickListener {
            getProgressBar()?.apply {
                // Ticks do nothing while the bar is hidden or auto progress is off.
                if (visibility != View.VISIBLE) return@addOnTickListener
                if (!autoProgressEnabled) {
                    return@addOnTickListener
                }
                progress = computePosition(progressFactor)
                if (progressFactor < 3f) progressFactor += 0.5f
            }
        }
    }

    private fun getTimer(): IntervalTimer = intervalTimer

    private fun getAnimationHelperInstance(): ViewAnimator = animator

    /**
     * The first call after the anchor is cleared stamps the current time and returns 0. Later
     * calls return the wall time since the anchor times playbackSpeed.
     */
    private fun getElapsedPlaybackTime(): Long {
        if (baseTimeMillis <= 0L) {
            baseTimeMillis = System.currentTimeMillis()
            return 0L
        }
        val elapsed = System.currentTimeMillis() - baseTimeMillis
        return (elapsed * playbackSpeed).toLong()
    }

    /**
     * Moves 1/factor of the gap from the bar's current value to the target. With progress 10000,
     * basePosition 12000, elapsed 600 and factor 3, the result is 10000 + 2600/3, which is 10866.
     */
    private fun computePosition(factor: Float): Int {
        val elapsed = getElapsedPlaybackTime()
        val currentPos = getProgressBar()?.progress ?: 0
        return (currentPos + (basePosition + elapsed - currentPos) / factor).toInt()
    }

    /**
     * Only while playing and past the first update: stops automatic ticks and zeroes the bar and
     * anchor, so the next update re-anchors from scratch.
     */
    override fun resetProgress() {
        super.resetProgress()
        LOGGER.verbose("onMediaChanged ${isPlaying()}")
        if (isPlaying() && !initialUpdate) {
            autoProgressEnabled = false
            getProgressBar()?.progress = 0
            baseTimeMillis = 0
            basePosition = 0
        }
    }

    override fun onPausePlaying() {
        super.onPausePlaying()
        // Makes the next startAutoProgress snap the bar to the computed position.
        needsProgressReset = true
    }

    /**
     * Hiding also zeroes the bar and stops the timer, so no tick moves a hidden bar.
     */
    override fun hideProgressBar() {
        super.hideProgressBar()
        getProgressBar()?.progress = 0
        stopAutoProgress()
    }

    fun isWaitingForResumePlayback(): Boolean {
        return waitingForResumePlayback
    }

    /**
     * The && order means launchMusicApp runs only after a failed resume on a LOCAL target, and the
     * result is true only if it also succeeds.
     */
    private fun launchAppAfterFailedResume(): Boolean {
        return playbackFailed && getTargetType() == ControlTargetType.LOCAL && launchMusicApp(localAppPackageName)
    }

    /**
     * Reached from the failure toast, the backend's failure callback and onPause; it re-enables
     * the button and hides the spinner.
     */
    private fun onResumePlaybackFailed() {
        LOGGER.info("onResumePlaybackFailed")
        playbackFailed = true
        waitingForResumePlayback = false

        getPlayPauseButton()?.apply {
            setPlayPauseEnabled(true)
            setProgressVisibility(View.GONE)
        }
    }

    /**
     * The toggle path depends on isPrefixEnabled, which onPlaybackStateChanged sets from the
     * playing flag. After a failed local resume, a tap opens the app; otherwise the tap sends a
     * resume request guarded by the failure toast.
     */
    override fun onPlayPauseClick() {
        if (isPrefixEnabled()) {
            getInteractor()?.togglePlayPause()
        } else if (launchAppAfterFailedResume()) {
            playbackFailed = false
            waitingForResumePlayback = false
            setPlayPauseEnabled(false)
            setProgressVisibility(View.VISIBLE)

            getPlayPauseButton()?.postDelayed(hideProgressRunnable, TimeUnit.SECONDS.toMillis(2))
        } else {
            setPlayPauseEnabled(false)
            setProgressVisibility(View.VISIBLE)

            waitingForResumePlayback = true // 재생시도 입력시 true
            // If the backend reports failure first, the pending toast is removed, so only the
            // button reset happens.
            getInteractor()?.getBackend()?.sendResume {
                getTitleView()?.removeCallbacks(showFailureToastRunnable)
                onResumePlaybackFailed()
            }
            // Removes a pending 2 s hide, so it cannot hide the spinner of this new attempt.
            getPlayPauseButton()?.removeCallbacks(hideProgressRunnable)
            // The toast is posted on the title view, and every cancel removes it from that same
            // view, so both must use one view.
            getTitleView()?.postDelayed(
                showFailureToastRunnable,
                TimeUnit.SECONDS.toMillis(playButtonDelay.toLong())
            )
        }
    }

    fun attach(root: ViewGroup, interactor: MediaInteractor?, type: ControlTargetType?) {
        bindViews(root, interactor, type)
        // Rotary bezel scrolling changes the volume
        root.setOnGenericMotionListener { _, event ->
            if (event.action == MotionEvent.ACTION_SCROLL) {
                // Tests the source bitmask, so events tagged with other classes as well still
                // count as rotary.
                if ((event.source and InputDevice.SOURCE_ROTARY_ENCODER) != 0) {
                    val now = System.currentTimeMillis()
                    // Within the window opened by setScreenOnBlock, scrolls return true so no
                    // other handler acts on them.
                    if (now < screenOnBlockUntil) {
                        LOGGER.warn("GenericMotionEvent blocked by screen on or exit ambient")
                        return@setOnGenericMotionListener true
                    }
                    val scroll = event.getAxisValue(MotionEvent.AXIS_SCROLL)
                    // Positive scroll raises the volume and negative lowers it; a zero value falls
                    // through to false.
                    if (scroll > 0f) {
                        volumeUp()
                        getProgressBar()?.performHapticFeedback(102)
                        return@setOnGenericMotionListener true
                    } else if (scroll < 0f) {
                        volumeDown()
                        getProgressBar()?.performHapticFeedback(102)
                        return@setOnGenericMotionListener true
                    }
                }
            }
            // Events that are not rotary scrolls return false, so other handlers can still receive
            // them.
            return@setOnGenericMotionListener false
        }
    }

    /**
     * Does nothing without an album art view. A null bitmap fades the view out and clears it; any
     * other bitmap gets the overlay and an oval clip.
     */
    fun setArtwork(bitmap: Bitmap?) {
        if (getAlbumArtView() == null) return
        if (bitmap == null) {
            getAnimationHelperInstance().fadeOut(getAlbumArtView()) {
                getAlbumArtView()?.setImageBitmap(null)
            }
            artworkCleared = true
        } else {
            getAlbumArtView()?.setColorFilter(overlayColor)
            getAlbumArtView()?.setImageBitmap(bitmap)
            getAlbumArtView()?.background = ShapeDrawable(OvalShape())
            getAlbumArtView()?.clipToOutline = true
            updateArtworkVisibility()
        }
    }

    /**
     * Opens the 1000 ms window checked by the rotary listener in attach.
     */
    fun setScreenOnBlock() {
        screenOnBlockUntil = System.currentTimeMillis() + 1000L
    }

    /**
     * Both presses need a progress bar; a long press seeks from the bar's progress and max.
     */
    override fun onSkipPrevious(longPress: Boolean) {
        getProgressBar()?.also { progressBar ->
            if (longPress) {
                getInteractor()?.seekBackward(progressBar.progress, progressBar.max)
            } else {
                getInteractor()?.onPreviousClick()
            }
        }
    }

    override fun onSkipNext(longPress: Boolean) {
        getProgressBar()?.also { progressBar ->
            if (longPress) {
                getInteractor()?.seekForward(progressBar.progress, progressBar.max)
            } else {
                getInteractor()?.onNextClick()
            }
        }
    }

    fun setLocalAppPackageName(packageName: String) {
        localAppPackageName = packageName
    }

    /**
     * Restarts the timer only when playing and keeps the current autoProgressEnabled value.
     */
    private fun onResume() {
        if (isPlaying()) startAutoProgress(autoProgressEnabled)
        getRootView()?.requestFocus()
        onStart()
    }

    /**
     * Folds elapsed time into basePosition so the position survives the pause: base 30000 with
     * 5000 elapsed becomes 35000. baseTimeMillis then restarts at now if a reset is pending, or at
     * 0 to be stamped later.
     */
    private fun onPause() {
        stopAutoProgress()
        basePosition += getElapsedPlaybackTime()
        baseTimeMillis = if (needsProgressReset) System.currentTimeMillis() else 0L
        lastSyncTime = System.currentTimeMillis()

        // A resume still pending when the screen pauses is treated as failed.
        if (waitingForResumePlayback) {
            onResumePlaybackFailed()
            waitingForResumePlayback = false
        }
    }

    /**
     * Makes the next playing update count as the first again and drops any pending toast.
     */
    private fun onLifecycleStop() {
        initialUpdate = true
        getTitleView()?.removeCallbacks(showFailureToastRunnable)
        playbackFailed = false
    }

    /**
     * Clears resume state, asks the backend to cancel the resume and stops the timer.
     */
    override fun onStop() {
        LOGGER.info("onDetached")
        playbackFailed = false
        waitingForResumePlayback = false
        getTitleView()?.removeCallbacks(showFailureToastRunnable)
        getInteractor()?.also { interactor ->
            interactor.getBackend()?.cancelResume()
        }
        stopAutoProgress()
    }

    /**
     * Playback starting confirms the resume, so the pending toast and the backend's resume request
     * are both cancelled.
     */
    override fun onStartPlaying() {
        super.onStartPlaying()
        LOGGER.debug("onStartPlaying")
        waitingForResumePlayback = false
        getTitleView()?.removeCallbacks(showFailureToastRunnable)
        getInteractor()?.also { interactor ->
            interactor.getBackend()?.cancelResume()
        }
    }

    /**
     * Overridden with an empty body, so a stop runs none of the base class's handling.
     */
    override fun onStopPlaying() {}

    fun onPlaybackStateChanged(isPlaying: Boolean) {
        // The playing flag drives the toggle path in onPlayPauseClick.
        setPrefixEnabled(isPlaying)
        if (isPlaying && waitingForResumePlayback) {
            waitingForResumePlayback = false
            getTitleView()?.removeCallbacks(showFailureToastRunnable)
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed
    }

    fun setPlayButtonDelay(delay: Int) {
        playButtonDelay = delay
    }

    /**
     * A pending reset snaps the bar with factor 1, a full jump to the anchor plus elapsed time,
     * before the timer starts.
     */
    fun startAutoProgress(enable: Boolean) {
        autoProgressEnabled = enable
        if (needsProgressReset) {
            updateProgress(1.0f)
            needsProgressReset = false
        }

        LOGGER.verbose("startAutoProgress / mPositionIncreased " + autoProgressEnabled)
        if (autoProgressEnabled) getTimer().start()
    }

    fun stopAutoProgress() {
        LOGGER.verbose("stopAutoProgress")
        getTimer().stop()
    }

    /**
     * While a resume is pending, the spinner stays up instead of the play button.
     */
    override fun showPaused() {
        if (waitingForResumePlayback) {
            LOGGER.info("showPlayButton - but WaitingForResumePlayback")
            setProgressVisibility(View.VISIBLE)
        } else {
            super.showPaused()
        }
    }

    /**
     * Only updates stamped after the last pause move the anchor. If the timer is not already at
     * 100 ms, it switches to 100 ms ticks with factor 1.5 and schedules a return to the normal
     * rate after 400 ms.
     */
    override fun updateProgress(position: Long, duration: Long, updatedAt: Long) {
        if (lastSyncTime < updatedAt) {
            baseTimeMillis = updatedAt
            basePosition = position
            if (getTimer().intervalMillis != FAST_TICK_INTERVAL_MS) {
                LOGGER.debug("setFastFPS")
                progressFactor = 1.5f
                getTimer().intervalMillis = FAST_TICK_INTERVAL_MS
                getProgressBar()?.removeCallbacks({ setNormalFps() })
                getProgressBar()?.postDelayed({ setNormalFps() }, INITIAL_DELAY_MS)
            }
        }

        if (isPlaying()) {
            // While playing, only the first update with positive position and duration goes to the
            // base class and shows the bar outside ambient mode; any other update hides it.
            if (position <= 0L || duration <= 0L || !initialUpdate) {
                hideProgressAndRefresh()
            } else {
                super.updateProgress(position, duration, updatedAt)
                initialUpdate = false
                if (!isInAmbient()) getProgressBar()?.visibility = View.VISIBLE
            }
            // When the duration differs from the bar's max, the max is resized. With auto progress
            // on, the bar and anchor then jump straight to the reported position.
            if (getProgressBar()?.max?.toLong() != duration) {
                getProgressBar()?.max = duration.toInt()
                if (autoProgressEnabled) {
                    getProgressBar()?.progress = position.toInt()
                    baseTimeMillis = updatedAt
                    basePosition = position
                }
            }
        } else {
            super.updateProgress(position, duration, updatedAt)
        }
    }

    /**
     * Restores the 166 ms tick; progressFactor is left for the tick listener to raise.
     */
    private fun setNormalFps() {
        LOGGER.debug("setNormalFPS")
        getProgressBar()?.removeCallbacks { setNormalFps() }
        getTimer().intervalMillis = DEFAULT_TICK_INTERVAL_MS
    }

    /**
     * Ambient mode hides the artwork. Otherwise the view stays as it is if it is visible and was
     * never cleared, and fades in in every other case.
     */
    private fun updateArtworkVisibility() {
        if (isInAmbient()) {
            getAlbumArtView()?.visibility = View.GONE
        } else {
            if (!artworkCleared && getAlbumArtView()?.visibility == View.VISIBLE) {
                getAlbumArtView()?.visibility = View.VISIBLE
            } else {
                getAnimationHelperInstance().fadeIn(getAlbumArtView())
            }
        }
    }

    /**
     * Called with 1.0 from startAutoProgress, which sets the bar directly to the anchor plus
     * elapsed time.
     */
    private fun updateProgress(step: Float) {
        getProgressBar()?.progress = computePosition(step)
    }
}

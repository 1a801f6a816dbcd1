/*
 * Drives a circular volume slider with a mute button and an auto-hiding overlay. bind finds the
 * views and wires listeners, setMediaControlInfo feeds backend status into the slider and icon,
 * and show displays the overlay and posts the hide task. A user drag only records localVolume and
 * a drag deadline; the timer's tick listener sends changed values to the backend and ends the drag
 * once the deadline passes. A handler-posted refresh asks the backend to update after the last
 * send or mute toggle. Every view field starts null, so UI updates take effect only after bind.
 */
package com.samsung.android.mediacontroller.ui.volume

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.seekbar.widget.SeslwCircularSeekBar
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.animation.ViewAnimator
import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.i.ScreenUtil
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.time.IntervalTimer
import com.samsung.android.sem.semSetBlurMode

class VolumeControlView(context: Context, lifecycle: Lifecycle?, private val onHideVolume: () -> Unit) {
    private var seekBar: SeslwCircularSeekBar? = null
    private var textView: TextView? = null
    private var controlContainer: ViewGroup? = null
    private var volumeIcon: ImageButton? = null
    private var backgroundView: ImageView? = null
    private var dimView: FrameLayout? = null
    private var backend: MediaControlBackend? = null
    private var isFromBt = false
    private var isShowing = false
    private var volumeUnMuteIcon: Drawable? = null
    private var volumeMuteIcon: Drawable? = null
    private var userDragging = false
    private var dragEndTime: Long = 0
    private var localVolume = 0
    private var hasAnimation = false
    /**
     * Auto-hide delay in milliseconds; bind sets it to 7000 under TalkBack and 2800 otherwise.
     */
    private var idleTime: Long = 2800
    private val logger: Logger by lazy(LoggerFactory.instance)
    /**
     * -1 means no value yet; updateUI uses the percent path while maxVolume or volumeInt is -1.
     */
    private var maxVolume: Int = -1
    private var warningVolume: Int = -1
    private var volumeInt: Int = -1
    private var volumeFraction: Float = -1.0f
    /**
     * Reset to -1 when a drag ends, so a later drag sends its first value even if it equals the
     * previous drag's last one.
     */
    private var lastSentVolume : Int = -1
    private var targetType = ControlTargetType.LOCAL
    /**
     * Created on first access, which happens in init when the tick listener is added.
     */
    private val timer: IntervalTimer by lazy(IntervalTimerFactory(lifecycle))
    private val handler: Handler by lazy(HandlerFactory(context))
    private val hideTask = Runnable {
        hideVolume()
    }

    /**
     * Posted 1500 ms after the last send or mute toggle; asks the backend to update its target
     * controls.
     */
    private val volumeRefreshTask = Runnable {
        backend?.updateTargetControls(null, 3)
    }

    init {
        // Runs on every timer tick. A dragEndTime of 0 means no drag is in progress. Once
        // dragEndTime has passed, the drag is treated as finished and its state is cleared. Until
        // then, localVolume is sent to the backend only if it changed since the last send, so a
        // drag sends at most one value per tick.
        timer.addOnTickListener {
            if (dragEndTime == 0L) return@addOnTickListener
            val currentTime = System.currentTimeMillis()
            if (dragEndTime < currentTime) {
                // userDragging is still true at this point, so updateUIVolumeProgress returns early
                // and only the warning point is applied.
                updateUI(false)
                lastSentVolume = -1
                dragEndTime = 0
                userDragging = false
                return@addOnTickListener
            }
            if (backend != null && lastSentVolume != localVolume) {
                backend?.sendVolume(localVolume)
                lastSentVolume = localVolume
                // Each send pushes volumeRefreshTask back by 1500 ms, so it runs once, 1500 ms
                // after the last send.
                scheduleVolumeRefresh()
            }
        }
        // Runs with isFromBt false and targetType LOCAL, so the default volume and mute icons are
        // loaded first.
        createIcons(context)
    }

    // Schedules the volume refresh, replacing any one still pending.
    private fun scheduleVolumeRefresh() {
        if (handler.hasCallbacks(volumeRefreshTask)) {
            handler.removeCallbacks(volumeRefreshTask)
        }
        handler.postDelayed(volumeRefreshTask, 1500L)
    }


    /**
     * Bluetooth output takes priority over the target type. With Bluetooth both fields hold the
     * same drawable, so muting does not change the icon. A null context leaves both icons null.
     */
    private fun createIcons(context: Context?) {
        when {
            isFromBt -> {
                volumeUnMuteIcon = context?.getDrawable(R.drawable.ic_volume_bluetooth)
                volumeMuteIcon = volumeUnMuteIcon
            }
            targetType == ControlTargetType.REMOTE -> {
                volumeUnMuteIcon = context?.getDrawable(R.drawable.ic_volume_phone)
                volumeMuteIcon = context?.getDrawable(R.drawable.ic_volume_phone_mute)
            }
            else -> {
                volumeUnMuteIcon = context?.getDrawable(R.drawable.ic_volume)
                volumeMuteIcon = context?.getDrawable(R.drawable.ic_mute)
            }
        }
    }

    private fun updateSeekbarMax() {
        if (seekBar != null) {
            // Uses 15 when the maximum is unknown or not positive, e.g. maxVolume -1 gives max 15.
            seekBar!!.max = if (maxVolume <= 0) 15 else maxVolume
        }
    }

    private fun updateUIVolumeProgress(volumeInt : Int, isPercent: Boolean) {
        // During a drag, incoming status cannot move the slider or change the icon from here.
        if(userDragging) return
        updateIcon(volumeInt)
        logger.verbose("setVolumeUIProgress ( $volumeInt / percent : $isPercent )")
        // Raises max only if it can hold volumeInt. For example, maxVolume 15 and volumeInt 8 give
        // max 15. In the percent path maxVolume is -1, so this never matches and max is left at
        // the 100 that updateUI set.
        if ((seekBar == null || seekBar!!.max != maxVolume) && maxVolume >= volumeInt) {
            if (seekBar != null) {
                seekBar!!.max = maxVolume
            }
        }
        // Only the first progress set after construction is applied without animation; every later
        // one animates.
        seekBar?.setProgress(volumeInt, hasAnimation)
        hasAnimation = true
    }

    private fun updateIcon(currentProgress: Int) {
        if(volumeIcon == null) return
        // At 0 the mute icon is shown with the unmute description, which names the action a tap
        // performs.
        if (currentProgress == 0) {
            volumeIcon!!.setImageDrawable(volumeMuteIcon)
            volumeIcon!!.contentDescription = getStringSafe(R.string.sr_unmute_ps_volume,
                getStringSafe(R.string.sr_st_string_media))
        } else {
            volumeIcon!!.setImageDrawable(volumeUnMuteIcon)
            volumeIcon!!.contentDescription = getStringSafe(R.string.sr_mute_ps_volume,
                getStringSafe(R.string.sr_st_string_media))
        }
    }

    /**
     * Chooses between absolute and percent progress. For example, maxVolume -1 and volumeFraction
     * 0.42 set max 100 and progress 42, while maxVolume 15 and volumeInt 8 set progress 8.
     */
    private fun updateUI(show: Boolean) {
        if (seekBar == null) return
        // When already showing, a show request restarts the auto-hide delay.
        if (show && isShowing) tryHideLater()

        if (maxVolume == -1 || volumeInt == -1) {
            seekBar?.max = 100
            updateUIVolumeProgress((volumeFraction * 100).toInt(), true)
        } else {
            updateUIVolumeProgress(volumeInt, false)
        }

        if (warningVolume != -1) {
            logger.verbose("set warningVolume UI $warningVolume")
            seekBar?.setOverlapPointForDualColor(warningVolume)
        } else {
            seekBar?.setOverlapPointForDualColor(-1)
        }
    }

    fun bind(parent: View, mediaControlBackend: MediaControlBackend) {
        this.backend = mediaControlBackend

        // Missing ids leave these fields null, which makes the later safe calls no-ops.
        seekBar = parent.findViewById(R.id.sesl_circular_slider)
        textView = parent.findViewById(R.id.current_volume_text)

        volumeIcon = parent.findViewById(R.id.volume_icon)
        controlContainer = parent.findViewById(R.id.cl_volume_control_container)
        backgroundView = parent.findViewById(R.id.iv_background)
        dimView = parent.findViewById(R.id.fl_dim)
        val context = parent.context
        idleTime = if (ScreenUtil.isEnabledTalkBack(context)) {
            // in Talkback mode, auto hide time is 7sec.
            7000L
        } else {
            2800L
        }

        updateSeekbarMax()

        volumeIcon?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Clears the drag state, so the next tick neither sends a stale localVolume nor
                // runs the drag-end path.
                tryHideLater()
                userDragging = false
                dragEndTime = 0
                mediaControlBackend.sendToggleMute()
                scheduleVolumeRefresh()
            }
        })

        seekBar?.setRoundedEdges(true)

        seekBar?.setOnSeslwCircularSeekBarChangeListener(object : SeslwCircularSeekBar.OnSeslwCircularSeekBarChangeListener {
            override fun onProgressChanged(seslwCircularSeekBar: SeslwCircularSeekBar, progress: Int, fromUser: Boolean) {
                logger.debug("on progressbar changed : $progress / $fromUser")
                // The icon follows every progress change, programmatic ones included, before the
                // fromUser filter.
                updateIcon(progress)
                if (!fromUser) return
                // Ignores input until the slider has a usable maximum of at least 1.
                if (seekBar == null || (seekBar!!.max < 1)) return
                tryHideLater()
                // Repeated callbacks with the same progress do not restart the timer or push
                // dragEndTime back.
                if (volumeInt != progress) {
                    volumeInt = progress
                    localVolume = volumeInt
                    logger.debug("progressbar -> setVolume to $progress")
                    timer.start()
                    userDragging = true
                    // The drag counts as finished 1100 ms after its last change. For example, a
                    // change at t=5000 sets dragEndTime to 6100, and the first tick after 6100 ends
                    // it.
                    dragEndTime = System.currentTimeMillis() + 1100L
                    updateUIVolumeProgress(volumeInt, maxVolume == -1 || volumeInt == -1)
                }
            }
        })
        // Applies status that arrived before bind, when updateUI returned early because seekBar
        // was null.
        if (maxVolume != -1 && volumeInt != -1 && seekBar != null) {
            updateUI(false)
        }
        seekBar?.requestFocus()
    }

    fun setBackgroundBlur(blurredBitmap : Bitmap?) {
        // With a bitmap, the background is blurred and the dim layer hidden. Without one, the dim
        // layer is shown at 0.9 alpha instead.
        if (blurredBitmap != null) {
            backgroundView?.semSetBlurMode(2, 10f, 1, blurredBitmap)
            dimView?.visibility = View.GONE
        } else {
            dimView?.visibility = View.VISIBLE
            dimView?.alpha = 0.9f
        }
    }



    fun setMediaControlInfo(context: Context, mediaControlInfo: MediaControlStatus, show: Boolean) {
        // Skips unchanged status. A do-not-disturb status always passes, so the overlay is still
        // hidden.
        if (maxVolume == mediaControlInfo.maxVolume && volumeInt == mediaControlInfo.currentVolume
            && warningVolume == mediaControlInfo.warningVolume && isFromBt == mediaControlInfo.isBluetoothOutput
            && volumeFraction == mediaControlInfo.volumeFraction && !mediaControlInfo.isDnd) {
            return
        }
        maxVolume = mediaControlInfo.maxVolume
        volumeInt = mediaControlInfo.currentVolume
        warningVolume = mediaControlInfo.warningVolume


        // Icons are rebuilt only when the target type or Bluetooth output changes. updateIcon then
        // uses localVolume, the last value set by a drag, rather than the incoming volume.
        if(targetType != mediaControlInfo.targetType || isFromBt != mediaControlInfo.isBluetoothOutput) {
            isFromBt = mediaControlInfo.isBluetoothOutput
            targetType = mediaControlInfo.targetType

            createIcons(context)
            updateIcon(this.localVolume)
        }
        // Hides at once. volumeFraction is not stored on this path, and the slider is not updated.
        if (mediaControlInfo.isDnd) {
            logger.warn("do not disturb is true but, volume control is opened")
            hideTask.run()
            return
        }

        volumeFraction = mediaControlInfo.volumeFraction

        logger.debug("setMediaControlInfo -> maxVolume=$maxVolume," +
                " volumeInt=$volumeInt, warningVolume=$warningVolume, volume=$volumeFraction")

        // With show true and the overlay visible, this also restarts the hide delay.
        updateUI(show)
        // An outside update cancels any pending volumeRefreshTask.
        try {
            handler.removeCallbacks(volumeRefreshTask)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun show(animationSkipped: Boolean) {
        // A repeated show only pushes the hide back by idleTime.
        if (isShowing) {
            tryHideLater()
            return
        }
        isShowing = true
        updateUI(false)
        val context = textView?.context
        // The first hide under TalkBack waits twice idleTime. For example, 7000 ms becomes 14000
        // ms. Later restarts via tryHideLater use idleTime alone.
        if(textView != null && context != null && ScreenUtil.isEnabledTalkBack(context)) {
            textView?.postDelayed(hideTask, idleTime * 2)
        } else {
            textView?.postDelayed(hideTask, idleTime)
        }
        // The fade-in runs only when animationSkipped is true.
        if (animationSkipped) {
            ViewAnimator().fadeIn(controlContainer)
        }
    }

    private fun tryHideLater() {
        // The hide task is posted on textView, so without a bound textView nothing auto-hides.
        textView?.removeCallbacks(hideTask)
        textView?.postDelayed(hideTask, idleTime)
    }

    /**
     * Resolves strings through textView's context. It returns an empty string when textView is
     * unbound or the lookup throws.
     */
    private fun getStringSafe(resId: Int, vararg formatArgs: Any) : String{
        return try {
            textView?.context?.getString(resId, *formatArgs) ?: ""
        } catch (e: Exception) {
            logger.error(e.message)
            ""
        }
    }

    private fun hideVolume() {
        logger.debug("hide")
        // Clearing isShowing lets the next show take the full path: update the UI, post the hide
        // task and possibly fade in.
        isShowing = false
        textView?.removeCallbacks(hideTask)
        // The container stays disabled after hiding. Nothing here enables it again.
        controlContainer?.setEnabled(false)
        onHideVolume()
    }
}

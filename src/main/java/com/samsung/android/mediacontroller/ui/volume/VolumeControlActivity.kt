/*
 * Shows volume controls for one control target. launch() packs the target type, an optional
 * background bitmap and an animation flag into an intent. onCreate resolves a controller for the
 * target, defaulting to REMOTE, and logs widget launches. setupContent then binds
 * VolumeControlView to the backend, registers this activity for status updates and shows the view
 * over a background. That background comes from the intent, or from a new screenshot when the
 * intent has none. Status changes refresh the view and the window title. Active keys are added in
 * setupContent and onResume and stopped in onDestroy and onPause. Entering ambient mode closes the
 * screen.
 */
package com.samsung.android.mediacontroller.ui.volume

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.control.ControlManagerSelector
import com.samsung.android.mediacontroller.logging.AnalyticsTracker
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.view.SemWindowManager

class VolumeControlActivity : AmbientActivity(), MediaStatusListener {

    companion object Launcher {

        fun launch(
            context: Context,
            type: ControlTargetType?,
            bitmap: Bitmap?,
            animationSkipped: Boolean,
        ) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the caller's context may not be an
            // activity.
            val intent = Intent(context, VolumeControlActivity::class.java).apply {
                putExtra("KEY_CONTROL_TARGET_TYPE", type)

                if(animationSkipped)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                // The bitmap goes in as a parcelable and is read back with getParcelableExtra in
                // setupContent.
                putExtra("KEY_BACKGROUND_BITMAP_BYTE_ARRAY", bitmap)
                putExtra("ANIMATION_SKIPPED", animationSkipped)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
        }
    }

    override fun getActivityName(): String = log.tag

    private val log = Logger("VolumeControlActivity")

    private var mediaController: ControlBackendProvider? = null

    /**
     * Lazy, so the view is built on first use in setupContent or onStatusChanged. Its callback
     * closes this activity.
     */
    private val volumeControl by lazy { VolumeControlView(this, lifecycle) { finish() } }

    /**
     * Returns null when the screenshot call returns null or throws. setupContent then passes that
     * null to setBackgroundBlur.
     */
    private fun captureBackground(context: Context): Bitmap? {
        var backgroundBitmap: Bitmap? = null

        try {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val displayId = display.displayId
            val rect = Rect()
            rect.set(0,0,0,0)

            val size = Point()
            // If context.display is null, size stays 0x0.
            context.display?.getRealSize(size)
            // Scales the capture to 60% of the real display size. For example, 450x450 becomes
            // 270x270.
            size.x = (size.x * 0.6f).toInt()
            size.y = (size.y * 0.6f).toInt()

            backgroundBitmap = SemWindowManager.getInstance().screenshot(
                displayId,
                0,
                false,
                rect,
                size.x,
                size.y,
                false
            )
            if(backgroundBitmap == null) {
                log.error("bitmap is null. screenshot() failed.")
                return null
            }

        }
        catch(ex: Exception) {
            log.error(ex.message)
        }

        return backgroundBitmap
    }

    private fun setupContent() {
        title = " "

        // Falls back to a fresh screenshot when the extra is absent or reading it throws.
        val backgroundBitmap: Bitmap? = try {
            intent.getParcelableExtra<Bitmap>("KEY_BACKGROUND_BITMAP_BYTE_ARRAY")
        }
        catch(ex: Exception) { null } ?: captureBackground(this)

        setContentView(R.layout.layout_volume_control)

        val container = findViewById<View>(R.id.cl_volume_control_container)

        // The controller is non-null here because onCreate finishes early when none is found.
        mediaController?.let { mediaController ->
            volumeControl.bind(container, mediaController.mediaControlBackend)

            //Add status listener
            mediaController.mediaControlBackend?.addStateListener(this)
            mediaController.mediaControlBackend?.updateTargetControls(this, 3)
            // Paired with stopKey("KEY_VOLUME") in onDestroy.
            mediaController.mediaControlBackend?.addActiveKey("KEY_VOLUME")

            val animationSkipped = intent.getBooleanExtra("ANIMATION_SKIPPED", false)
            volumeControl.setBackgroundBlur(backgroundBitmap)
            volumeControl.show(animationSkipped)
        }
    }

    override fun onStatusChanged(mediaControlInfo: MediaControlStatus) {
        log.info("onMediaControlInfoChanged $mediaControlInfo")

        // The last argument is passed as true on every status change.
        volumeControl.setMediaControlInfo(this, mediaControlInfo, true)

        // The title names the phone for REMOTE targets and the watch otherwise, followed by the
        // media volume label.
        if (mediaControlInfo.targetType == ControlTargetType.REMOTE) //phone
            title = "${getString(R.string.sr_phone_text)}, ${getString(R.string.sr_ps_volume, getString(R.string.sr_st_string_media))}"
        else //watch
            title = "${getString(R.string.sr_watch_text)}, ${getString(R.string.sr_ps_volume, getString(R.string.sr_st_string_media))}"
    }

    override fun onEnterAmbient(bundle: Bundle?) {
        super.onEnterAmbient(bundle)
        // The screen closes as soon as the device enters ambient mode.
        finish()
    }

    override fun onExitAmbient() {
        super.onExitAmbient()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachAmbientController()

        try {
            val targetType: ControlTargetType?
            if(intent.hasExtra("KEY_CONTROL_TARGET_TYPE"))
                // An extra that is present but null also ends up as REMOTE at the selector call
                // below.
                targetType = (intent.getSerializableExtra("KEY_CONTROL_TARGET_TYPE")) as ControlTargetType?
            else
                targetType = ControlTargetType.REMOTE

            mediaController = ControlManagerSelector.getManagerByType(targetType ?: ControlTargetType.REMOTE)

            // With no controller for the target there is nothing to control, so the activity
            // closes before any layout is set.
            if(mediaController == null) {
                finish()
                return
            }

            // Requests a controls update when the controller has no control info yet.
            if(mediaController?.currentControlInfo == null)
                mediaController?.mediaControlBackend?.updateTargetControls(this, 3)
            if(intent.getBooleanExtra("KEY_LAUNCH_BY_WIDGET", false)) {
                val eventValue = intent.getStringExtra("KEY_EVENT_VALUE")
                // Only widget launches are logged, with the event value extra as the device field.
                AnalyticsTracker.sendEventLog("Widget", "MDC0016", "Volume",
                    mapOf("Device" to eventValue)
                )
            }

            setupContent()
        }
        catch(ex: Exception) {
            // Any failure during setup closes the activity instead of leaving it half-initialised.
            ex.printStackTrace()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log.verbose("onDestroy")

        // Undoes the listener registration and the KEY_VOLUME key from setupContent.
        mediaController?.mediaControlBackend?.let {
            it.removeStateListener(this)
            it.stopKey("KEY_VOLUME")
        }
    }

    override fun onPause() {
        super.onPause()
        log.verbose("onPause")

        // The key combines the log tag with this instance's hash code, matching the key added in
        // onResume.
        mediaController?.mediaControlBackend?.stopKey(log.tag + hashCode())
    }

    override fun onResume() {
        super.onResume()
        log.verbose("onResume")

        mediaController?.mediaControlBackend?.addActiveKey(log.tag + hashCode())
    }
}

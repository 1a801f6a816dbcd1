/*
 * Short-lived launcher screen that waits for the first media status from the WCS session manager,
 * routes to the controls screen or device selection, and then closes itself. onCreate records how
 * it was launched (the recents flag plus the ongoing and complication extras) and attaches the
 * ambient controller. It then starts launchMediaControl immediately in doze, or after 200 ms
 * otherwise. A progress bar appears only if no status arrives within 1.5 s. Each status cancels
 * that pending display, schedules finish 700 ms later and sends a screen analytics event naming
 * the launch source.
 */
package com.samsung.android.mediacontroller.ui.launcher

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.base.ActivityState
import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.i.ScreenUtil
import com.samsung.android.mediacontroller.logging.AnalyticsTracker
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.remote.RemoteMediaController
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager
import com.samsung.android.mediacontroller.ui.control.MediaControlActivity
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity

class LauncherActivity : AmbientActivity() {
    private val logger: Logger by lazy { Logger("LauncherActivity") }
    /**
     * The three launch-source flags are set in onCreate and read by the routing and analytics
     * code.
     */
    private var launchedFromRecent: Boolean = false
    private var launchedByOngoing: Boolean = false
    private var launchedByComplication: Boolean = false
    /**
     * Bound to the main looper, so the posted runnables touch views on the UI thread.
     */
    private val handler: Handler by lazy { Handler(mainLooper) }

    private var backgroundLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var powerManager: PowerManager? = null

    private val showProgressRunnable = Runnable {
        // Shows the bar only if layout lookup found it and the context is not restricted.
        if (progressBar != null && !isRestricted) {
            progressBar!!.visibility = View.VISIBLE
        }
    }

    private fun scheduleFinish() {
        // Cancels the pending progress display so the bar cannot appear after a result has
        // arrived; exceptions from finish are only printed.
        handler.removeCallbacks(showProgressRunnable)
        handler.postDelayed({
            try {
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 700)
    }

    private fun isFromRecent(intent: Intent): Boolean {
        // Bit test on the intent flags: any nonzero result means the launch came from recents.
        return (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
    }

    private fun sendScreenEvent() {
        val detailParams: MutableMap<String, String> = HashMap()
        logger.verbose("send sendMediaControllerScreenEvent ")

        val extras = intent.extras

        if (extras != null) {
            for (key in extras.keySet()) {
                logger.verbose("  extras [ $key ] : " + extras[key])
            }
        }

        // Checked in priority order. Example: a recents launch that also carries the ongoing extra
        // is reported as "Recent". With no flag set, the event is "AutoLaunch".
        if (launchedFromRecent) {
            logger.debug("ControllerSALogger - sendScreenEvent FromRecent")
            detailParams["det"] = "Recent"
        } else if (launchedByOngoing) {
            logger.debug("ControllerSALogger - sendScreenEvent LaunchedByOnGoing")
            detailParams["det"] = "Ongoing"
        } else if (launchedByComplication) {
            logger.debug("ControllerSALogger - sendScreenEvent from complication")
            detailParams["det"] = "Complication"
        } else {
            logger.debug("ControllerSALogger - sendScreenEvent auto-launched")
            detailParams["det"] = "AutoLaunch"
        }

        // Sending screen event with analytics
        AnalyticsTracker.instance.sendScreenLogWithParam("MDC002", detailParams)
    }

    private fun launchMediaControl() {
        // Duplicate launches are only logged; the launch continues anyway.
        if (ActivityState.AmbientModeController.isSelectDeviceRunning() || ActivityState.AmbientModeController.isMediaControlRunning()) {
            logger.warn(
                "auto launch duplicated! / SelectDevice : " + ActivityState.AmbientModeController.isSelectDeviceRunning() +
                        " / MediaControlActivity : " + ActivityState.AmbientModeController.isMediaControlRunning()
            )
        }

        backgroundLayout = findViewById(R.id.ll_progressing_background)
        backgroundLayout?.setBackgroundColor(Color.BLACK)

        // Tapping the background ends the wait by closing the launcher.
        backgroundLayout?.setOnClickListener {
            try {
                finish()
            } catch (ignored: Exception) {
            }
        }

        // Delays the progress bar so quick responses never show it.
        handler.postDelayed(showProgressRunnable, 1500)

        // Get the PowerManager instance
        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        logger.debug("startActivityMediaControl - screen on: " + powerManager!!.isInteractive)

        // Start monitoring for WCS
        val wcsManager = WcsMediaSessionManager.getInstance()
        // The listener does all the routing; every status it receives leads to scheduleFinish and
        // an analytics event.
        wcsManager.controlBackend.attachTarget(object : MediaStatusListener {
            override fun onStatusChanged(mediaControlInfo: MediaControlStatus?) {
                backgroundLayout?.removeAllViews()

                // A null status fails this check through the safe call and takes the invalid-data
                // branch.
                if (mediaControlInfo?.controlState == ErrorType.SESSION_EXIST) {
                    logger.info("[AutoLaunched] - WCS sent valid data : $mediaControlInfo")
                    // For remote targets, the remote controller is fed the WCS status before the
                    // controls screen starts. The extra argument to updateTargetActions depends on
                    // whether the screen is interactive.
                    if (mediaControlInfo.targetType == ControlTargetType.REMOTE) {
                        val sessionManager = RemoteBackendProvider.getInstance().getSessionManager() as RemoteMediaController
                        sessionManager.updateFromWcs(mediaControlInfo, false, false)
                        if (powerManager!!.isInteractive) {
                            RemoteBackendProvider.getInstance().getSessionManager()
                                .updateTargetActions(null, true, 1, 2)
                        } else {
                            RemoteBackendProvider.getInstance().getSessionManager()
                                .updateTargetActions(null, true, 1)
                        }
                    }
                    MediaControlActivity.start(
                        this@LauncherActivity,  // Start MediaControlActivity with the target type
                        mediaControlInfo.targetType,
                        needFlagForStartActivity = true,
                        fromSelectDevice = false
                    )
                } else {
                    logger.warn("[AutoLaunched] - WCS sent invalid data! : $mediaControlInfo")
                    // Launch SelectDeviceActivity to select a new device
                    if (launchedByComplication) {
                        val selectDeviceIntent = Intent(this@LauncherActivity, SelectDeviceActivity::class.java)
                        selectDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        selectDeviceIntent.putExtra("KEY_LAUNCH_BY_MEDIA_ACTION", false)
                        selectDeviceIntent.putExtra("KEY_LAUNCHED_FROM_ONGOING", launchedByOngoing)
                        startActivity(selectDeviceIntent)
                    } else {
                        MediaControlActivity.start(
                            this@LauncherActivity,
                            ControlTargetType.REMOTE,
                            true, false
                        )
                    }
                }

                scheduleFinish()
                sendScreenEvent()
            }
        })
    }

    override fun onEnterAmbient(ambientDetails: Bundle?) {
        logger.verbose("onEnterAmbient")
        super.onEnterAmbient(ambientDetails)
    }

    override fun onExitAmbient() {
        logger.verbose("onExitAmbient")
        super.onExitAmbient()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_progressing)
        progressBar = findViewById(R.id.launcher_progress)

        // The flags are computed here, before launchMediaControl runs, because its callback and
        // sendScreenEvent read them.
        launchedFromRecent = isFromRecent(intent)
        logger.debug("onCreate fromRecent : $launchedFromRecent")

        val extras = intent.extras
        if (extras != null) {
            // Missing extras leave both flags false.
            launchedByOngoing = extras.getBoolean("launch_by_ongoing_activity", false)
            launchedByComplication = extras.getBoolean("launch_by_complication", false)

            for (key in extras.keySet()) {
                logger.debug("extras [ $key ] : " + extras[key])
            }
        }

        attachAmbientController()
        logger.debug("setAmbientEnabled called")

        // In doze the launch starts at once; otherwise it waits 200 ms.
        if (ScreenUtil.isDisplayStateDoze(this)) {
            launchMediaControl()
        } else {
            handler.postDelayed({ launchMediaControl() }, 200)
        }
    }

    override fun onDestroy() {
        logger.debug("onDestroy")
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        logger.verbose("onPause")
    }

    override fun onStop() {
        super.onStop()
        logger.verbose("onStop")
    }

    override fun toString(): String {
        return "LauncherActivity{}"
    }
}

/*
 * Hosts the media control screen, choosing a remote or local playback backend from the launching
 * intent and building the controls UI around it. onCreate and onNewIntent both go through
 * handleIntent, which tears down any previous backend, picks a new one, and hands it to
 * initControllerSelected to wire the interactor, presenter and contents controller. Lifecycle and
 * ambient callbacks then forward to that contents controller and to the shared
 * TimeOutFinishManager. The backend connection is dropped when the activity stops with the screen
 * off and restored on the next interactive start. Input dispatch stays disabled from the start of
 * handleIntent until the controllers are built.
 */
package com.samsung.android.mediacontroller.ui.control

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.control.ControlManagerSelector
import com.samsung.android.mediacontroller.control.TimeOutFinishManager
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.base.ActivityState
import com.samsung.android.mediacontroller.base.activity.AmbientEventActivity
import com.samsung.android.mediacontroller.common.CompleteCallback
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.time.TimeTickMonitor
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity
import com.samsung.android.mediacontroller.i.ScreenUtil

class MediaControlActivity : AmbientEventActivity() {
    private val log = Logger("MediaControlActivity")
    /**
     * Created lazily so the intent logging happens only when the first intent is handled.
     */
    private val controllerLogger by lazy { ControllerLogger() }
    private val powerManager: PowerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }
    /**
     * Replaced on each handleIntent and stays null until ControlManagerSelector answers when the
     * target type is neither REMOTE nor LOCAL.
     */
    private var manager: ControlBackendProvider? = null
    /**
     * Null whenever the backend exposes no backend object, so every lifecycle call on it is
     * null-safe.
     */
    private var contentsController: MediaContentsController? = null
    private var mediaUi: MediaUiController? = null
    private val timeTickMonitor by lazy { TimeTickMonitor(this) }
    /**
     * Decor background saved on entering ambient and put back on exit; the two calls must stay
     * paired or the black ambient background remains.
     */
    private var savedBackground: Drawable? = null
    private var fromSelectDevice = false
    /**
     * Set when the activity stops with the screen off, so the next interactive start clears the
     * stale media controls before reconnecting.
     */
    private var pendingResume = false
    /**
     * Defaults to REMOTE, so an intent without CONTROL_TARGET_TYPE keeps the previous or remote
     * target.
     */
    private var controlTargetType = ControlTargetType.REMOTE
    /**
     * Only read for logging in handleStop.
     */
    private var aodEnabled = true
    private var displayOnDoze = false

    /**
     * Registered only for the LOCAL target; any change of the do-not-disturb interruption filter
     * detaches the current playback target.
     */
    private val interruptionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            manager?.backend?.attachTarget(null)
        }
    }

    private fun registerInterruptionReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
        }
        registerReceiver(interruptionReceiver, intentFilter)
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, which is the
     * usual case for REMOTE targets, so any exception is ignored.
     */
    private fun unregisterInterruptionReceiver() {
        try {
            unregisterReceiver(interruptionReceiver)
        } catch(e: Exception) {}
    }

    override fun getActivityName() = log.tag

    override fun onAmbientUpdate() {
        super.onAmbientUpdate()
        log.verbose("onUpdateAmbient")
        // Each ambient update lets the shared timeout manager decide whether the screen has been
        // idle long enough to finish.
        TimeOutFinishManager.getInstance().checkFinish()
    }

    override fun handleDestroy() {
        log.verbose("onDestroy")
        ActivityState.setResumed(false)
        contentsController?.stopTicking()
        // Refreshes the controls after ticking stops so they do not keep showing live playback
        // once the activity is gone.
        mediaUi?.refreshControls()
        TimeOutFinishManager.getInstance().removeActivity(this)
        unregisterInterruptionReceiver()
    }

    override fun handleEnterAmbient() {
        log.info("onEnterAmbient")
        // The current background is saved before it is replaced with solid black for the ambient
        // display.
        window.decorView.run {
            savedBackground = background
            background = ColorDrawable(Color.BLACK)
        }
        contentsController?.setOverlayVisible(false)
        // Ambient still counts as resumed for ActivityState, unlike handleStop and handleDestroy
        // which clear it.
        ActivityState.setResumed(true)
    }

    override fun handleExitAmbient() {
        log.info("onExitAmbient")
        window.decorView.background = savedBackground
        contentsController?.exitAmbient()
    }

    /**
     * The doze state is sampled here and sampled again in handleIntent, because the posted path
     * can run later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.debug("onCreate")

        attachAmbientController()
        displayOnDoze = ScreenUtil.isDisplayStateDoze(this)
        log.debug("setAmbientEnabled called / mDisplayStateDoze : $displayOnDoze")
        setContentView(R.layout.media_control)
        intent?.extras?.let {
            if (it.containsKey("FROM_SELECT_DEVICE")) {
                // The stored flag is the negation of the extra, so an extra of false makes
                // finishSession open SelectDeviceActivity, while true makes it finish.
                fromSelectDevice = it.getBoolean("FROM_SELECT_DEVICE", true).not()
            }
        }

        // While the display dozes, initialization is posted to the handler
        if(!displayOnDoze) {
            handleIntent(intent)
            TimeOutFinishManager.getInstance().addActivity(this)
            controllerLogger.logFromSelectDevice(intent)
        } else {
            // Dispatch is disabled before posting so no input reaches the half-built screen until
            // initControllerSelected turns it back on.
            setDispatchEnabled(false)
            handler.post {
                handleIntent(intent)
                TimeOutFinishManager.getInstance().addActivity(this)
                controllerLogger.logFromSelectDevice(intent)
            }
        }
    }

    /**
     * The contents controller decides first whether a stem key is consumed; with no controller the
     * platform default result is used.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent) = (contentsController?.handleStemKey(keyCode) ?: super.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        log.verbose("onNewIntent")
        // The receiver is dropped first because handleIntent registers it again for a LOCAL
        // target, avoiding a double registration.
        unregisterInterruptionReceiver()
        handleIntent(intent)
        // getIntent() still returns the original launch intent here, since setIntent is not called
        // with the new one.
        controllerLogger.logFromSelectDevice(getIntent())
    }

    override fun handlePause() {
        log.verbose("onPause")
        contentsController?.unregisterListener()
    }

    override fun handleResume() {
        log.verbose("onResume")
        ActivityState.setResumed(true)
        if (isAmbient) {
            log.info("prev state is ambient")
            // Coming back from ambient, the overlay hidden in handleEnterAmbient is shown again
            // even when the screen is off.
            contentsController?.setOverlayVisible(true)
        }
        // Nothing is resumed while the screen is off
        if (!powerManager.isInteractive) {
            log.warn("onResume blocked - screen off")
            return
        }
        // Playback resumes only once the screen is interactive; otherwise the next onResume after
        // wake-up does it.
        contentsController?.resume()
    }

    override fun handleStart() {
        log.info("onStart")
        if (!powerManager.isInteractive) {
            log.warn("onStart blocked - screen off")
            return
        }
        contentsController?.refreshListener()
        // A stop with the screen off left controls from a disconnected backend, so they are
        // stopped before connect() starts a fresh session.
        if (pendingResume) {
            mediaUi?.stopMediaControls()
        }
        TimeOutFinishManager.getInstance().onScreenOn()
        manager?.connect()
        pendingResume = false
    }

    override fun handleStop() {
        log.info("onStop /" +
                " mIsAODEnabled : $aodEnabled" +
                " / isPlaying : ${contentsController?.isPlaying() }" +
                " / screen on : ${powerManager.isInteractive}")

        // Media contents stay enabled only when the stop happens with the screen on, for example
        // when another activity covers this one.
        contentsController?.setMediaContentsEnabled(powerManager.isInteractive)

        ActivityState.setResumed(false)
        // A stop with the screen on is treated as media still playing for the timeout manager,
        // while a screen-off stop starts the screen-off timeout and disconnects.
        if (powerManager.isInteractive) {
            TimeOutFinishManager.getInstance().onMediaPlaying()
        } else {
            TimeOutFinishManager.getInstance().onScreenOff()
            manager?.disconnect()
            pendingResume = true
        }
    }

    override val logger get() = log

    private fun handleIntent(intent: Intent) {
        setDispatchEnabled(false)
        aodEnabled = ScreenUtil.isAodEnabled(this, false)
        displayOnDoze = ScreenUtil.isDisplayStateDoze(this)

        // The buffer collects the window title, app name plus target suffix, and is passed on to
        // initControllerSelected.
        StringBuffer().run {
            append(getString(R.string.app_name))
            if (intent.extras != null && intent.extras!!.containsKey("CONTROL_TARGET_TYPE")) {
                // A missing or null extra leaves controlTargetType unchanged; a non-enum value
                // would throw ClassCastException here.
                controlTargetType = intent.extras!!.getSerializable("CONTROL_TARGET_TYPE") as ControlTargetType
            }
            log.debug("init controlTarget :$controlTargetType/aod: $aodEnabled/DisplayOnDoze:$displayOnDoze")

            // The previous backend is paused, stopped and destroyed before a new one is chosen so
            // two backends never run at once.
            manager?.run {
                log.debug("onNewIntent -- reset init")
                onPause()
                onStop()
                destroy()
                mediaUi?.refreshControls()
                manager = null
            }

            when(controlTargetType) {
                ControlTargetType.REMOTE -> {
                    append(", ").append(getString(R.string.sr_phone_text))
                    manager = RemoteBackendProvider.getInstance()
                }
                ControlTargetType.LOCAL -> {
                    append(", ").append(getString(R.string.sr_watch_text))
                    manager = LocalMediaController.getInstance()
                    registerInterruptionReceiver()
                }
                else -> {
                    Log.e("MediaControlActivity", "mediaControlManager is null!!")
                    ControlManagerSelector.getInstance().select(object : CompleteCallback<ControlBackendProvider> {
                        override fun onComplete(result: ControlBackendProvider) {
                            controlTargetType = result.managerTargetType
                            manager = result
                            initControllerSelected(this@run, result)
                        }
                    })
                    // Leaves run so initControllerSelected is not also called with a null manager
                    // before the selector's callback.
                    return@run
                }
            }
            initControllerSelected(this, manager)
        }
    }

    private fun initControllerSelected(titleBuilder: StringBuffer, manager: ControlBackendProvider?) {
        log.debug("init initControllerSelected :$controlTargetType")
        title = titleBuilder.toString()
        val rootView = findViewById<FrameLayout>(R.id.root_view)
        val state = PlaybackControlState()
        // Without a backend object no interactor is built, and contentsController becomes null as
        // well.
        val interactor = manager?.run {
            backend?.let { MediaInteractor(state, it) }
        }
        // Dismissing the UI and tapping the top area both end through finishSession.
        val ui = MediaControlsUi(this, this.lifecycle) { finishSession() }
        val presenter = MediaControlsPresenter(this, ui)
        val mediaUi = MediaUiController(
                this,
                ui,
                presenter,
                controlTargetType,
                topAreaClickListener = { finishSession() })
        mediaUi.bindRootView(rootView, interactor, state, this, displayOnDoze)

        this.mediaUi = mediaUi
        contentsController = interactor?.let {
            MediaContentsController(
                    this,
                    mediaUi,
                    manager,
                    timeTickMonitor,
                    interactor,
                    this,
                    WearButtonMapper(this)).apply { init() }
        }
        // Re-enables the dispatch that handleIntent and the doze path switched off.
        setDispatchEnabled(true)
    }

    companion object {
        private fun launchActivity(context: Context, intent: Intent) {
            try {
                context.startActivity(intent)
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun start(context: Context, type: ControlTargetType?, needFlagForStartActivity: Boolean, fromSelectDevice: Boolean) {
            val intent = Intent(context, MediaControlActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing instance forward, which then receives the
                // extras through onNewIntent instead of onCreate.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra("CONTROL_TARGET_TYPE", type)
                putExtra("FROM_SELECT_DEVICE", fromSelectDevice)
                if (needFlagForStartActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            }
            launchActivity(context, intent)
        }
    }

    private fun finishSession() {
        try {
            // The remote backend is notified on every exit, whatever the current target type.
            RemoteBackendProvider.getInstance()
                .backend?.startChangeActivity(log.tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (fromSelectDevice) {
            SelectDeviceActivity.start(this)
        } else {
            finish()
        }
    }
}

/*
 * Shows the controllable devices and, within 12 seconds of creation, can open the controller
 * screen by itself: directly when exactly one device is playing, or on the backend's next status
 * change when several are playing. Each emission of the view model's device list hides or cancels
 * the delayed progress bar and filters the playing devices. It may then trigger auto-launch,
 * updates the finish timer and refreshes the adapter. mAutoStartControlPage is shared state: some
 * intents, any row selection and every controller start clear it, and onNewIntent sets it again.
 * lastResumeTime, stamped in onResume, makes auto-launch ignore sessions last updated before the
 * current resume.
 */
package com.samsung.android.mediacontroller.ui.selectdevice

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.wear.widget.WearableLinearLayoutManager
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.base.ActivityState
import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.common.list.VerticalSpaceItemDecoration
import com.samsung.android.mediacontroller.control.TimeOutFinishManager
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.databinding.SelectDeviceBinding
import com.samsung.android.mediacontroller.h.DeviceProfile
import com.samsung.android.mediacontroller.logging.AnalyticsTracker
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager
import com.samsung.android.mediacontroller.ui.control.MediaControlActivity
import com.samsung.android.mediacontroller.ui.selectdevice.adapter.DeviceListAdapter
import com.samsung.android.mediacontroller.ui.selectdevice.model.DeviceData
import com.samsung.android.mediacontroller.ui.selectdevice.viewmodel.SelectDeviceViewModel
import com.samsung.android.mediacontroller.i.ScreenUtil
import java.util.concurrent.TimeUnit
import androidx.wear.widget.seslwSetFishEyeViewItemInterface

class SelectDeviceActivity : AmbientActivity() {
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[SelectDeviceViewModel::class.java]
    }
    /**
     * Wall-clock limit for auto-launch, set in onCreate to creation time plus 12 seconds; both
     * maybeStartController and the multi-device callback compare against it.
     */
    private var mAutoLaunchDeadLineMs: Long = 0
    /**
     * Size of the list last given to the adapter, so onDeviceCountChanged runs only when the size
     * differs from the previous emission.
     */
    private var deviceCount = 0
    /**
     * Compared with a session's lastPositionUpdateTime, so auto-launch skips sessions that have
     * not been updated since the latest onResume.
     */
    private var lastResumeTime = 0L
    /**
     * Nullable because onDestroy clears it; the list observer and ambient callbacks then skip
     * adapter work.
     */
    private var mAdapter: DeviceListAdapter? = null
    private val logger by lazy { Logger("SelectDevice") }
    private val analytics by lazy { SelectDeviceAnalytics() }
    private val powerManager by lazy {
        getSystemService(Context.POWER_SERVICE) as PowerManager
    }
    private var mAutoStartControlPage = true

    /**
     * Read once in onCreate and only used in the onStop log line.
     */
    private var isAodOn = true

    // region UI properties
    private val binding: SelectDeviceBinding by lazy { SelectDeviceBinding.inflate(layoutInflater) }
    /**
     * Posted 1500 ms after setup and removed on the first list emission, so the bar appears only
     * when loading takes longer than that, and never while isRestricted is true.
     */
    private val showProgressRunnable = Runnable {
        if (isRestricted) {
            return@Runnable
        }
        binding.progressBar.visibility = View.VISIBLE
    }
    // endregion

    // region Business logic utils

    private fun filterPlayingDevices(deviceList: ArrayList<DeviceData>): ArrayList<DeviceData> {
        // Keeps devices whose session exists and is playing, but any entry with no info or an
        // INVALID state breaks the loop and empties the result. Example: [playing A, playing B,
        // invalid C] yields an empty list, not [A, B].
        val outList = ArrayList<DeviceData>()
        var isListValid = true
        for (deviceData in deviceList) {
            val data = deviceData.mediaControlInfo
            if (data == null || data.controlState == ErrorType.INVALID) {
                isListValid = false
                logger.verbose("invalid data $deviceData")
                break
            }
            logger.verbose("check data : $data")
            if (data.controlState == ErrorType.SESSION_EXIST && data.sessionData != null && data.sessionData.isPlaying) {
                outList.add(deviceData)
            }
        }

        if (!isListValid) {
            outList.clear()
            logger.verbose("PlayingDeviceList invalid")
        }

        logger.verbose("PlayingDeviceList : ${outList.size}")

        return outList
    }

    /**
     * Never sets mAutoStartControlPage to true; onNewIntent does that first. Widget launches
     * continue to the later checks after logging, while the select-device action and launches from
     * MediaControlActivity stop here.
     */
    private fun handleIntent(newIntent: Intent) {
        logger.verbose("handleIntent : $newIntent")
        if (newIntent.getBooleanExtra("KEY_LAUNCH_BY_WIDGET", false)) {
            mAutoStartControlPage = false
            val device = newIntent.getStringExtra("KEY_EVENT_VALUE")
            AnalyticsTracker.instance.sendEventLog("Widget", "MDC0017", "ChangeDevice",
                mapOf("Device" to device)
            )
        }
        val action = newIntent.action
        if (TextUtils.equals("com.samsung.android.wearable.action.MEDIA_CONTROL_SELECT_DEVICE", action)) {
            logger.info("[launched from other app by action] action = $action")
            mAutoStartControlPage = false
            return
        }
        if (newIntent.getBooleanExtra("LAUNCH_BY_MEDIA_CONTROL_ACTIVITY", false)) {
            mAutoStartControlPage = false
            return
        }
        // A media action opens the controller at once with launched set to true, which also clears
        // the auto-start flag; a failing cast of the extra is caught and only printed.
        if (newIntent.getBooleanExtra("KEY_LAUNCH_BY_MEDIA_ACTION", false)) {
            try {
                if (newIntent.hasExtra("KEY_TARGET_TYPE")) {
                    val type = newIntent.getSerializableExtra("KEY_TARGET_TYPE") as ControlTargetType?
                    val fromOngoing = newIntent.getBooleanExtra("KEY_LAUNCHED_FROM_ONGOING", false)
                    logger.verbose("launched by sysui Action [fromOngoing: $fromOngoing / type : $type]")
                    startController(type, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets the content view before configuring the list, keeps the new adapter in mAdapter and
     * schedules the delayed progress indicator.
     */
    private fun setupRecyclerView() {
        setContentView(binding.root)
        binding.recyclerView.apply {
            setHasFixedSize(true)
            setEdgeItemsCenteringEnabled(false)
            layoutManager = WearableLinearLayoutManager(this@SelectDeviceActivity)
            adapter = DeviceListAdapter(this@SelectDeviceActivity, lifecycle)
                .also {
                    mAdapter = it
                }
            seslwSetFishEyeViewItemInterface(mAdapter)
            addItemDecoration(
                VerticalSpaceItemDecoration(resources.getDimension(R.dimen.select_device_list_margin).toInt())
            )
            postDelayed(showProgressRunnable, 1500L)
        }
    }

    private fun observeDevices() {
        logger.warn("loadSelectDeviceActivityInfo[ mAutoStartControlPage : $mAutoStartControlPage ]")
        // Called once from onCreate after the deadline is set; if deviceListLiveData is null, the
        // safe call means nothing is observed and the progress bar is never hidden.
        viewModel.deviceListLiveData?.observe(this) { deviceDataList: ArrayList<DeviceData> ->
            binding.recyclerView.removeCallbacks(showProgressRunnable)
            if (binding.progressBar.visibility == View.VISIBLE) {
                binding.progressBar.visibility = View.GONE
            }

            // The filtered list drives auto-launch and the finish timer, while the adapter always
            // gets the full list.
            val playingDeviceList = filterPlayingDevices(deviceDataList)

            if (mAutoStartControlPage) {
                // Runs after this observer call returns, which is why maybeStartController checks
                // the flag again: a row selection in between may have cleared it.
                binding.recyclerView.post {
                    maybeStartController(playingDeviceList)
                }
            }

            if (playingDeviceList.isEmpty()) {
                TimeOutFinishManager.getInstance().onMediaPaused(1)
            } else {
                TimeOutFinishManager.getInstance().onMediaPlaying()
            }

            // After onDestroy the progress and timer updates still run, but adapter work stops
            // here.
            if (mAdapter == null) {
                return@observe
            }

            // The listener is set again on every emission, replacing the previous one.
            mAdapter?.setListener(object : DeviceListAdapter.OnDeviceClickListener {
                // Only a tap on a device row opens the controller. Any selection stops the
                // auto-launch for this activity.
                override fun onDeviceSelected(rowTapped: Boolean, type: ControlTargetType?) {
                    if (rowTapped) {
                        TimeOutFinishManager.getInstance().resetTimer()
                        startController(type, false)
                    }
                    mAutoStartControlPage = false
                }
            })

            mAdapter?.updateDeviceList(deviceDataList)
            // Example: going from 2 devices to 3 calls onDeviceCountChanged(3) and stores 3; a
            // later emission with 3 devices skips the call.
            if (deviceCount != deviceDataList.size) {
                onDeviceCountChanged(deviceDataList.size)
                deviceCount = deviceDataList.size
            }
        }
    }

    /**
     * Returns early when the flag is off, the deadline has passed or nothing is playing. Example:
     * created at time t, an emission at t + 13000 ms only logs.
     */
    private fun maybeStartController(deviceDataList: ArrayList<DeviceData>) {
        if (!mAutoStartControlPage) {
            logger.info("[ mAutoStartControlPage : $mAutoStartControlPage ]")
            return
        }

        if (System.currentTimeMillis() > mAutoLaunchDeadLineMs || deviceDataList.isEmpty()) {
            logger.info(
                "[ mAutoLaunchDeadLineMs : "
                        + (mAutoLaunchDeadLineMs - System.currentTimeMillis())
                        + " ] deviceDataList size : " + deviceDataList.size
            )
            return
        }

        logger.verbose("maybeStartController -> isStandAlone: ${DeviceProfile.isStandAlone}")
        var deviceData = deviceDataList[0]
        if (deviceDataList.size != 1) {
            logger.info("[auto launch pending - multiple device playing]")
            // With several devices playing, the backend's next status change picks the target. The
            // callback checks the flag and deadline again because it can fire later, and it
            // ignores updates older than lastResumeTime.
            val managerCallback: MediaStatusListener = object : MediaStatusListener {
                override fun onStatusChanged(data: MediaControlStatus?) {
                    if (!mAutoStartControlPage || System.currentTimeMillis() > mAutoLaunchDeadLineMs) return
                    val sessionData = data?.sessionData
                    if (data != null && sessionData != null) {
                        if (sessionData.lastPositionUpdateTime < lastResumeTime) {
                            logger.info("[auto launch pending - invalid data]")
                            return
                        }
                        logger.info("[ auto launch controller ${data.targetType} ]")
                        startController(data.targetType, false)
                    }
                }
            }
            // A new listener is attached on each emission that reaches this branch while the flag
            // and deadline still allow it.
            WcsMediaSessionManager.getInstance().controlBackend.attachTarget(managerCallback)
            return
        } else {
            // check sessionData
            deviceData = deviceDataList[0]
            val data = deviceData.mediaControlInfo
            val sessionData = data?.sessionData
            // A single playing device is opened only if its session was updated after the latest
            // resume.
            if (sessionData != null && sessionData.lastPositionUpdateTime < lastResumeTime) {
                logger.info("[auto launch pending - invalid data]")
                return
            }
        }
        logger.info("[ auto launch controller " + deviceData.controlTargetType + " ]")
        startController(deviceData.controlTargetType, false)
    }

    /**
     * The view model is told only when a target is known, but MediaControlActivity starts even
     * with a null target. Clearing the flag afterwards prevents a second automatic start.
     */
    private fun startController(controlTargetType : ControlTargetType?, launched: Boolean) {
        if (controlTargetType != null) {
            viewModel.onMediaControlActivityStart(controlTargetType)
        }
        MediaControlActivity.start(this, controlTargetType, launched, true)
        mAutoStartControlPage = false
    }
    // endregion

    // region Activity lifecycle
    override fun getActivityName(): String {
        // The Logger tag doubles as the activity name reported to the base class.
        return logger.tag
    }

    override fun onEnterAmbient(ambientDetails: Bundle?) {
        super.onEnterAmbient(ambientDetails)
        // Forwarded to the adapter if it still exists.
        mAdapter?.onEnterAmbient()
    }

    override fun onExitAmbient() {
        super.onExitAmbient()
        mAdapter?.onExitAmbient()
    }

    override fun onAmbientUpdate() {
        super.onAmbientUpdate()
        logger.verbose("onUpdateAmbient")
        // Lets the finish manager decide on each ambient update whether registered activities
        // should close.
        TimeOutFinishManager.getInstance().checkFinish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        logger.verbose("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate -a : ${intent.action} / $callingPackage")
        Log.i("VerificationLog", "onCreate");
        attachAmbientController()

        // Order matters here: the adapter must exist before observing, handleIntent can clear the
        // auto-start flag before the first emission, and the deadline must be set before
        // observeDevices.
        setupRecyclerView()
        analytics.logLaunchSource(intent)
        handleIntent(intent)

        // Example: created at 1000 ms gives a deadline of 13000 ms; onNewIntent does not move it.
        mAutoLaunchDeadLineMs = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(12L)
        observeDevices()

        isAodOn = ScreenUtil.isAodEnabled(this, false)
        // Registered with the finish manager here and removed again in onDestroy.
        TimeOutFinishManager.getInstance().addActivity(this)
    }

    override fun onDestroy() {
        logger.verbose("onDestroy")
        mAdapter = null
        binding.recyclerView.adapter = null
        ActivityState.instance.setResumed(false)
        TimeOutFinishManager.getInstance().removeActivity(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logger.warn("onNewIntent -a : $intent")
        // A new intent allows auto-launch again until handleIntent decides otherwise, but only
        // within the original 12-second window from onCreate.
        mAutoStartControlPage = true
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        logger.verbose("onPause")
        viewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        Log.i("VerificationLog", "onResume");
        // Stamped on every resume, so auto-launch ignores sessions last updated before the
        // activity came back.
        lastResumeTime = System.currentTimeMillis()
        binding.recyclerView.requestFocus()
        viewModel.onResume()
        ActivityState.instance.setSelectDeviceStarted(true)
    }

    override fun onStart() {
        super.onStart()
        logger.verbose("onStart")
        ActivityState.instance.setSelectDeviceStarted(true)
    }

    override fun onStop() {
        super.onStop()
        logger.verbose("onStop / isAodOn : $isAodOn / screen : ${powerManager.isInteractive}")
        // Set to true again in both onStart and onResume.
        ActivityState.instance.setSelectDeviceStarted(false)
        if (powerManager.isInteractive) {
            return
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Log.i("VerificationLog", "Executed");
        }
    }

    // endregion

    private fun onDeviceCountChanged(count: Int) {
        // No action needed when the device count changes
    }

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, SelectDeviceActivity::class.java).apply {
                // REORDER_TO_FRONT
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // This extra makes handleIntent turn auto-launch off so the controller is not
                // reopened; REORDER_TO_FRONT brings an existing instance forward, which then gets
                // the intent in onNewIntent.
                putExtra("LAUNCH_BY_MEDIA_CONTROL_ACTIVITY", true)
            }
            context.startActivity(intent)
        }
    }
}

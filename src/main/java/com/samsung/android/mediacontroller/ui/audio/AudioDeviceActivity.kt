/*
 * Shows the watch's audio output devices in a rounded, decorated list where the user can switch
 * output or open Bluetooth settings, and sends analytics for screens and choices. onCreate builds
 * the list, then observes the view model's deviceList, wraps each update in header and footer
 * rows, and submits it to the adapter. Taps come back through onDeviceClick. onResume asks the
 * view model to refresh. An A2DP profile proxy is requested in onCreate, stored by serviceListener
 * when it connects, and closed in onDestroy.
 */
package com.samsung.android.mediacontroller.ui.audio

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import androidx.appcompat.util.SeslwRoundedCorner
import androidx.appcompat.util.SeslwSubheaderRoundedCorner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.wear.widget.WearableRecyclerView
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.logging.AnalyticsTracker
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceData
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceDiffCallback
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceViewType
import com.samsung.android.mediacontroller.ui.audio.viewmodel.AudioDeviceViewModel
import com.samsung.android.mediacontroller.ui.audio.view.AudioDeviceAdapter
import com.samsung.android.mediacontroller.ui.audio.view.BackgroundItemDecoration
import com.samsung.android.mediacontroller.ui.audio.view.DeviceClickListener
import com.samsung.android.mediacontroller.ui.audio.view.DividerItemDecoration
import com.samsung.android.mediacontroller.ui.audio.view.RoundedCornerItemDecoration
import androidx.wear.widget.seslwSetFishEyeViewItemInterface
import com.samsung.android.sem.semSetDeviceForced

class AudioDeviceActivity : AmbientActivity(), DeviceClickListener {
    private val logger = Logger("AudioDeviceActivity")

    private var viewModel: AudioDeviceViewModel? = null
    private var adapter: AudioDeviceAdapter? = null
    private var recyclerView: WearableRecyclerView? = null

    private val audioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private val bluetoothAdapter: BluetoothAdapter

    private var bluetoothA2dp: BluetoothA2dp? = null

    init {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    override fun onDeviceClick(device: AudioDeviceData?, openSettings: Boolean) {
        logger.debug("onItemClick : $device")
        device?.let {
            // Header and footer rows made by the view-type-only constructor have type 0, which
            // equals TYPE_UNKNOWN, so tapping them also opens Bluetooth settings.
            if (it.type == AudioDeviceInfo.TYPE_UNKNOWN) {
                openBluetoothSettings()
            } else if (it.isBluetooth && openSettings) {
                openBluetoothSettings()
            } else {
                // Only reached for a known type when the device is not Bluetooth or settings were
                // not asked for; the device's internalType and semAddress are passed to
                // semSetDeviceForced on the AudioManager.
                audioManager.semSetDeviceForced(it.internalType, it.semAddress)
            }

            // Any type other than the built-in speaker is reported as "BT", including the
            // unknown-type rows that only opened settings.
            val detailMap = mapOf(
                "det" to if (it.isSpeaker) {
                    "Speaker"
                } else {
                    "BT"
                }
            )
            AnalyticsTracker.instance.sendEventLog(
                "AudioOutput_Watch", "MDC0011", "Audio output", detailMap
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")

        setContentView(R.layout.activity_audio_device)

        viewModel = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(application)
        ).get(AudioDeviceViewModel::class.java)

        // The diff callback decides which rows submitList rebinds, so changes to the row flags
        // reach the screen only through fields it compares.
        adapter = AudioDeviceAdapter(this, AudioDeviceDiffCallback())
        recyclerView = findViewById(R.id.list)
        recyclerView?.apply {
            adapter = this@AudioDeviceActivity.adapter
            seslwSetFishEyeViewItemInterface(this@AudioDeviceActivity.adapter)
            val topRoundedCorner = SeslwSubheaderRoundedCorner(this@AudioDeviceActivity).apply {
                this.setRoundedCorners(15)
                this.setRoundedCornerColor(15, Color.BLACK)
            }
            val bottomRoundedCorner = SeslwRoundedCorner(this@AudioDeviceActivity, false)
            addItemDecoration(RoundedCornerItemDecoration(bottomRoundedCorner, topRoundedCorner))

            // getDimension returns pixels as a float, and toInt truncates the fraction.
            val divider = resources.getDimension(R.dimen.audio_device_item_divider_margin).toInt()
            val dividerItemDecoration = DividerItemDecoration(
                resources.getDrawable(
                    R.drawable.list_divider, null
                ), divider
            )
            addItemDecoration(dividerItemDecoration)

            val backgroundItemDecoration = BackgroundItemDecoration(
                resources.getDrawable(
                    R.drawable.list_title_bg_rect, null
                )
            )
            addItemDecoration(backgroundItemDecoration)
        }

        // serviceListener is a property initializer, so it already exists at construction, before
        // this call passes it.
        bluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.A2DP)
        // Example: [speaker, buds] becomes [header, speaker, buds with isLast = true, footer]; an
        // empty list gives just header and footer, with no row flagged.
        viewModel?.deviceList?.observe(this, Observer {
            // Surround the devices with header and footer rows and flag the last device
            val tempDeviceList = arrayListOf<AudioDeviceData>().apply {
                this.add(AudioDeviceData(AudioDeviceViewType.AUDIO_DEVICE_VIEW_HEADER))
            }
            for (i in 0 until it.size) {
                if (i == it.size - 1) {
                    val device = it[i]
                    // This sets the flag on the object that came from the view model's list, not
                    // on a copy.
                    device.isLast = true
                    tempDeviceList.add(device)
                } else {
                    tempDeviceList.add(it[i])
                }
            }
            tempDeviceList.add(AudioDeviceData(AudioDeviceViewType.AUDIO_DEVICE_VIEW_FOOTER))
            adapter?.submitList(tempDeviceList)
        })

        // Runs only when a widget launch set the flag; a missing KEY_EVENT_VALUE is sent as a null
        // value for "Device".
        if (intent.getBooleanExtra("KEY_LAUNCH_BY_WIDGET", false)) {
            val screenNameFromWidget: String? = intent.getStringExtra("KEY_EVENT_VALUE")
            AnalyticsTracker.instance.sendEventLog(
                "Widget", "MDC0015",
                "Widget AudioOutput",
                mapOf("Device" to screenNameFromWidget)
            )
        }
    }

    /**
     * Keeps the A2DP proxy only when the connected profile is A2DP; a null proxy is only logged
     * and leaves the stored value unchanged.
     */
    private var serviceListener: BluetoothProfile.ServiceListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            logger.debug("onServiceConnected - (profile : $profile)")
            proxy?.let {
                if (profile == BluetoothProfile.A2DP) {
                    bluetoothA2dp = it as BluetoothA2dp
                }
            } ?: run {
                logger.error("proxy - null")
            }
        }

        override fun onServiceDisconnected(profile: Int) {
            logger.debug("onServiceDisconnected - $profile")
            // Cleared so that onDestroy does not hold a proxy from a service that has gone away.
            bluetoothA2dp = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp)

    }

    override fun onPause() {
        super.onPause()
        viewModel?.onResume()
    }

    override fun onResume() {
        super.onResume()
        // Each resume reloads the device list so that the observer in onCreate receives the
        // current devices.
        viewModel?.refresh()
        recyclerView?.requestFocus()
        logBondedDevices()
    }

    override fun onStart() {
        super.onStart()
        // Sent on every start, so returning to the screen logs it again.
        AnalyticsTracker.instance.sendScreenLog("MDC003")
    }

    /**
     * Uses its own default adapter lookup, and does nothing if that returns null or there are no
     * bonded devices.
     */
    private fun logBondedDevices() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter?.bondedDevices?.forEach {
            logger.debug("name:${it.name}, addr:${it.address}, type:${it.type}")
        }
    }

    private fun openBluetoothSettings() {
        val intent = Intent("com.samsung.android.clockwork.settings.connection.bluetooth.SCAN_SETTING")
            .addCategory(Intent.CATEGORY_DEFAULT)
        try {
            // Any exception, such as no activity handling this action, is printed and swallowed,
            // so the tap then has no visible effect.
            startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

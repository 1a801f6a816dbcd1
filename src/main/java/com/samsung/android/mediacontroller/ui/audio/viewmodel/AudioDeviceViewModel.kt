/*
 * Keeps a LiveData list of the audio output devices for the UI, rebuilding it at construction, on
 * refresh() and when a broadcast reports a music-stream routing change or an A2DP active-device
 * change. Each rebuild asks AudioManager for output devices, turns the supported ones into
 * AudioDeviceData with a display title, and marks the active one. It marks that device by checking
 * it against the device id the audio HAL reports for STREAM_MUSIC and against the current device
 * type, then posts the list. The receiver is registered in init and unregistered in onCleared, so
 * it lives exactly as long as the view model.
 */
package com.samsung.android.mediacontroller.ui.audio.viewmodel

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceData
import com.samsung.android.mediacontroller.ui.audio.model.AudioDeviceViewType
import java.util.Optional
import com.samsung.android.sem.semGetAddress
import com.samsung.android.sem.semGetCurrentDeviceType
import com.samsung.android.sem.semGetInternalType

class AudioDeviceViewModel(application: Application): AndroidViewModel(application) {

    private val logger by lazy { Logger("AudioDeviceViewModel") }
    private val liveData by lazy { MutableLiveData<ArrayList<AudioDeviceData>>() }
    /**
     * Observers only ever read this; every refresh replaces the whole list with a freshly built
     * one instead of mutating the previous one.
     */
    val deviceList: LiveData<ArrayList<AudioDeviceData>> = liveData
    private val audioManager: AudioManager =
        application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val receiver by lazy { object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            logger.info("onReceive() - action = $action")

            if (action == null) return
            // The lock is the receiver object itself, not the view model, so it serialises only
            // overlapping onReceive calls.
            synchronized(this) {
                when (action) {
                    "android.media.STREAM_DEVICES_CHANGED_ACTION" -> {
                        val type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                        logger.info("SEM_STREAM_DEVICES_CHANGED_ACTION :$type")
                        // Volume-stream routing changes for other streams are ignored, and so is a
                        // broadcast without the extra, which reads as -1; returning here leaves
                        // onReceive entirely.
                        if (type != AudioManager.STREAM_MUSIC) return
                        refreshDeviceList()
                    }

                    "android.samsung.media.action.AUDIO_MODE", "android.media.VOLUME_CHANGED_ACTION" -> {
                    }

                    // Connection-state broadcasts are only logged; the list is rebuilt later by
                    // the stream-device or active-device broadcasts.
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                        logger.debug("ACTION_CONNECTION_STATE_CHANGED :" + intent.extras!!.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE))
                    }

                    "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" -> {
                        refreshDeviceList()
                    }
                }
            }
        }
    } }

    /**
     * Registering before the first build means a routing change that lands during that build still
     * triggers another refresh.
     */
    init {
        registerAudioReceiver()
        refreshDeviceList()
    }

    private fun newStringList(): List<String> {
        return ArrayList()
    }

    /**
     * Returns every supported output device plus, if none of them is Bluetooth, one Bluetooth
     * placeholder, with isActive set on the entries that match the current music route.
     */
    private fun buildDeviceList(): java.util.ArrayList<AudioDeviceData> {
        val list = ArrayList<AudioDeviceData>()

        val deviceInfoList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        val deviceType = getDeviceType()
        val deviceId = getDevicesIdForStream(AudioManager.STREAM_MUSIC)
        logger.info("getAudioDeviceList deviceType:$deviceType, deviceId:$deviceId")
        val list2 = newStringList()

        var isExistedBluetooth = false
        deviceInfoList.forEach { deviceInfo ->
            logger.info("type: " + deviceInfo.type + ", internalType: " + deviceInfo.semGetInternalType() +
                    ", addr: " + deviceInfo.address + ", semAddr: " + deviceInfo.semGetAddress() +
                    ", name: " + deviceInfo.productName)

            if (AudioDeviceData.isOutputType(deviceInfo.type)) {
                // The title depends on the type: the built-in speaker gets the watch-speaker
                // string, any Bluetooth type gets the generic Bluetooth audio string, and anything
                // else shows its product name.
                val deviceName = when {
                    deviceInfo.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                        getApplication<Application>().resources.getString(R.string.audio_device_watch_speaker)
                    }
                    AudioDeviceData.isBluetoothType(deviceInfo.type) -> {
                        getApplication<Application>().resources.getString(R.string.audio_device_bluetooth_audio)
                    }
                    else -> {
                        deviceInfo.productName.toString()
                    }
                }
                val deviceData = AudioDeviceData(
                    titleName = deviceName,
                    productName = deviceInfo.productName.toString(),
                    type = deviceInfo.type,
                    internalType = deviceInfo.semGetInternalType(),
                    address = deviceInfo.address,
                    semAddress = deviceInfo.semGetAddress(),
                    viewType = AudioDeviceViewType.AUDIO_DEVICE_VIEW_ITEM
                )
                // The same deviceId and deviceType are reused for every entry, so they are read
                // once before the loop.
                deviceData.isActive = isMatchingDevice(deviceData, deviceId, deviceType, list2)
                list.add(deviceData)

                // Any Bluetooth output in the list suppresses the placeholder added after the
                // loop.
                if (deviceData.isBluetooth) {
                    isExistedBluetooth = true
                }
            }
        }

        // Always offer a Bluetooth audio entry, even if none is currently connected
        if (!isExistedBluetooth) {
            // The placeholder carries only a title; its zero type means isMatchingDevice is never
            // consulted for it and it stays inactive.
            list.add(AudioDeviceData(
                titleName = getApplication<Application>().resources.getString(R.string.audio_device_bluetooth_audio),
                productName = "",
                type = 0,
                internalType = 0,
                address = "",
                semAddress = "",
                viewType = AudioDeviceViewType.AUDIO_DEVICE_VIEW_ITEM
            ))
        }

        return list
    }

    private fun getDeviceType(): Int {
        // If no AudioManager is available, the type reads as TYPE_UNKNOWN, which will not match a
        // real output's type.
        return Optional.ofNullable(audioManager).map { it.semGetCurrentDeviceType() }.orElse(AudioDeviceInfo.TYPE_UNKNOWN)
    }

    /**
     * Asks the audio HAL for the device id of streamType; any reply that doesn't parse as an
     * integer yields -1, which matchesDevice treats as "id unknown".
     */
    private fun getDevicesIdForStream(streamType: Int): Int {
        val parameter = "audioParam;getDevicesForStream=$streamType"
        val deviceId: Int
        try {
            deviceId = getParameter(parameter).toInt()
        } catch (e: NumberFormatException) {
            logger.debug("getDevicesIdForStream() - NumberFormatException: $e")
            return -1
        }
        return deviceId
    }

    private fun getParameter(keys: String): String {
        return Optional.ofNullable(audioManager).map {
            it.getParameters(keys)
        }.orElse("")
    }

    private fun isMatchingDevice(deviceData: AudioDeviceData, deviceId: Int, deviceType: Int, list: List<String>): Boolean {
        return matchesDevice(deviceData, deviceId, deviceType, list)
    }

    /**
     * An entry is active only if its type equals deviceType and, when the HAL gave an id, its
     * internalType also equals that id. For example, with deviceId -1 and deviceType
     * TYPE_BUILTIN_SPEAKER, only the speaker entry is active. With deviceId 5, an entry whose
     * internalType is 5 but whose type differs is still inactive.
     */
    private fun matchesDevice(deviceData: AudioDeviceData, deviceId: Int, deviceType: Int, list: List<String>): Boolean {
        if (deviceId != -1) {
            if (deviceId != deviceData.internalType) {
                return false
            }
        } else if (deviceType != deviceData.type) {
            return false
        }
        return if (deviceType == deviceData.type) {
            true
        } else false
    }

    private fun registerAudioReceiver() {
        // These are the only actions onReceive handles; any action added here also needs a branch
        // there.
        val filter = IntentFilter("android.media.STREAM_DEVICES_CHANGED_ACTION")
            .apply {
                addAction("android.media.VOLUME_CHANGED_ACTION")
                addAction("android.samsung.media.action.AUDIO_MODE")
                addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                addAction("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED")
            }
        // Registered on the application context, not an activity, so it must be removed explicitly
        // in onCleared.
        getApplication<Application>().registerReceiver(receiver, filter)
    }

    private fun unregisterAudioReceiver() {
        // Any exception, such as the IllegalArgumentException thrown for a receiver that is not
        // registered, is swallowed so onCleared always finishes.
        try {
            getApplication<Application>().unregisterReceiver(receiver)
        } catch (ignored: Exception) {

        }
    }

    private fun refreshDeviceList() {
        val deviceListTemp = buildDeviceList()
        logger.debug("audioDeviceList : ${deviceListTemp.size}")
        // postValue hands the list to the main thread, so refreshes can be triggered from any
        // thread.
        liveData.postValue(deviceListTemp)
    }

    /**
     * Public entry point so the UI can force a rebuild without waiting for a broadcast.
     */
    fun refresh() {
        refreshDeviceList()
    }

    fun onResume() {
    }

    override fun onCleared() {
        super.onCleared()
        logger.debug("AudioDeviceViewModel onCleared")
        // Without this, the application context would keep the receiver, and with it this view
        // model, alive after clearing.
        unregisterAudioReceiver()
    }
}

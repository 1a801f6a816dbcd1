/*
 * Collects media status from a local backend and, unless the device is standalone, from a remote
 * one, then publishes an ordered list of DeviceData. onResume registers the listeners and onPause
 * removes them, so updates arrive only between those calls. Each callback goes through
 * setupDeviceCardInfo, which drops null or INVALID states, and then through updateDeviceList,
 * which stores the card in a slot chosen by its type and rebuilds the whole list. The slots
 * persist across callbacks, so an update from one side republishes the other side's last card.
 */
package com.samsung.android.mediacontroller.ui.selectdevice.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.h.DeviceProfile
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.remote.RemoteMediaControlInfo
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.ui.selectdevice.model.DeviceData

class SelectDeviceViewModel(application: Application) : AndroidViewModel(application) {

    private val logger by lazy { Logger("SelectDeviceViewModel") }

    /**
     * Written only under the key temp_remote_REMOTE, so it holds at most one remote card, replaced
     * on each remote update.
     */
    private val deviceMap by lazy { HashMap<String, DeviceData>() }

    private var localDevice: DeviceData? = null

    private var remoteDevice: DeviceData? = null

    /**
     * Posted from updateDeviceList. postValue works from any thread, and when several posts arrive
     * before the main thread runs, only the last list is kept.
     */
    private val deviceLiveData by lazy { MutableLiveData<ArrayList<DeviceData>>() }
    val deviceListLiveData: LiveData<ArrayList<DeviceData>>
        get() = deviceLiveData

    private val localManager by lazy { LocalMediaController.getInstance() }

    private val remoteManager by lazy { RemoteBackendProvider.getInstance() }

    private val localListener = object : MediaStatusListener {
        override fun onStatusChanged(data: MediaControlStatus?) {
            logger.debug("local - onActiveMediaSessionChanged $data")
            setupDeviceCardInfo(ControlTargetType.LOCAL, localManager, data)
        }
    }

    private val remoteListener = object : MediaStatusListener {
        override fun onStatusChanged(data: MediaControlStatus?) {
            logger.debug("remote - onActiveMediaSessionChanged $data")
            setupDeviceCardInfo(ControlTargetType.REMOTE, remoteManager, data)
        }
    }

    /**
     * Builds a fresh list on every call. The order is the map entry or placeholder, then the local
     * card, then the WCS card. For example, after one local update and one remote update the list
     * is [remote, local].
     */
    private fun updateDeviceList(type: ControlTargetType, deviceInfo: DeviceData) {
        when (type) {
            ControlTargetType.REMOTE -> {
                deviceMap["temp_remote_$type"] = deviceInfo
                logger.verbose("remote device status changed")
            }

            ControlTargetType.LOCAL -> {
                localDevice = deviceInfo
                logger.verbose("local device status changed")
            }

            // Any other target is shown as a WCS card
            else -> {
                remoteDevice = deviceInfo
                deviceInfo.controlTargetType = ControlTargetType.WCS
            }
        }

        val list = ArrayList<DeviceData>()
        if (deviceMap.isNotEmpty()) {
            list.addAll(deviceMap.values)
        } else if (!DeviceProfile.isStandAlone) {
            // No remote entry yet: show a disconnected remote card
            DeviceData(ControlTargetType.REMOTE).apply {
                // This placeholder is marked active but not connected and is named with the model
                // number. It is rebuilt on each call until a real remote entry exists.
                mediaControlInfo = RemoteMediaControlInfo().apply {
                    this.active = true
                    this.connected = false
                    this.deviceName = DeviceProfile.getModelNumber()
                }
            }.let {
                list.add(it)
            }
        }
        // The local and WCS cards are appended whenever they are set, even in standalone mode,
        // where the remote section is left out.
        localDevice?.let { list.add(it) }
        remoteDevice?.let { list.add(it) }
        deviceLiveData.postValue(list)
    }

    /**
     * A null status only logs a warning. A status whose controlState is INVALID is dropped, so the
     * earlier card for that slot stays in the list.
     */
    private fun setupDeviceCardInfo(type: ControlTargetType, controller: ControlBackendProvider, mediaControlInfo: MediaControlStatus?) {
        if (mediaControlInfo == null) return logger.warn("mediaControlInfo is null")

        logger.verbose("setupDeviceCardInfo $type / $mediaControlInfo")

        val deviceInfo = DeviceData(type).apply {
            this.mediaControlInfo = mediaControlInfo
            this.mediaControlBackend = controller.getBackend()
        }

        mediaControlInfo.run {
            if (this.controlState != ErrorType.INVALID) {
                deviceInfo.mediaControlInfo = this
                updateDeviceList(type, deviceInfo)
            }
        }
    }

    /**
     * Adds the key and attaches the listener. unregisterListener only stops the key, so onPause
     * removes the state listener separately.
     */
    private fun registerListener(backend: MediaControlBackend, listener: MediaStatusListener) {
        backend.run {
            this.addActiveKey("KEY_SELECT_DEVICE")
            this.attachTarget(listener)
        }
    }

    private fun unregisterListener(backend: MediaControlBackend) {
        backend.run {
            this.stopKey("KEY_SELECT_DEVICE")
        }
    }

    /**
     * Passes the logger tag to the chosen backend. Any other target type, WCS included, does
     * nothing.
     */
    fun onMediaControlActivityStart(targetType: ControlTargetType) {
        logger.debug("onMediaControlActivityStart $targetType")
        when (targetType) {
            ControlTargetType.REMOTE -> {
                remoteManager.getBackend().startChangeActivity(logger.tag)
            }

            ControlTargetType.LOCAL -> {
                localManager.getBackend().startChangeActivity(logger.tag)
            }

            else -> {}
        }
    }

    /**
     * The remote backend is touched only when the device is not standalone, which matches
     * onResume. In standalone mode these two methods never create the lazy remote provider.
     */
    fun onPause() {
        logger.debug("onPause")

        localManager.getBackend().run {
            unregisterListener(this)
            this.removeStateListener(localListener)
        }

        if (!DeviceProfile.isStandAlone) {
            remoteManager.getBackend().run {
                unregisterListener(this)
                this.removeStateListener(remoteListener)
            }
        }
    }

    /**
     * Listeners added here stay attached until onPause runs, so each call needs a matching
     * onPause.
     */
    fun onResume() {
        logger.debug("onResume")

        localManager.getBackend().run {
            registerListener(this, localListener)
            this.addStateListener(localListener)
            this.attachTarget(localListener)
        }

        if (!DeviceProfile.isStandAlone) {
            remoteManager.getBackend().run {
                registerListener(this, remoteListener)
                this.addStateListener(remoteListener)
                this.attachTarget(remoteListener)
            }
        }
    }
}

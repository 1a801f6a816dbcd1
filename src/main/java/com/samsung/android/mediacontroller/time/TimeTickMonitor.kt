/*
 * Listens from construction for the system's once-a-minute ACTION_TIME_TICK broadcast through
 * BroadcastRegistrar, and forwards each tick to tickListener on the main thread. disable()
 * unregisters the receiver and clears a flag so any tick still delivered is ignored; the shown
 * code never re-enables monitoring.
 */
package com.samsung.android.mediacontroller.time

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.samsung.android.mediacontroller.f.BroadcastRegistrar
import com.samsung.android.mediacontroller.logging.Logger

class TimeTickMonitor(context: Context) {
    private val logger by lazy { Logger("TickMonitor") }
    private val tickIntentFilter by lazy { IntentFilter(Intent.ACTION_TIME_TICK) }
    private val receiver by lazy { TimeTickReceiver() }
    private val registrar by lazy { BroadcastRegistrar.getInstance(context) }
    var tickListener: (() -> Unit)? = null
    private var tickMonitoringEnabled = true
    private var receiverRegistered = false
    private val mainHandler = Handler(context.mainLooper)

    init {
        registerReceiver()
    }

    fun disable() {
        unregisterReceiver()
        tickMonitoringEnabled = false
    }

    private fun handleTimeTick() {
        if (!tickMonitoringEnabled) return
        logger.debug("TickMonitor:: Received time tick")
        if (tickListener != null) {
            // The listener is read again inside the posted block, so clearing it between the post
            // and the run skips the call.
            mainHandler.post {
                tickListener?.invoke()
            }
        }
        logger.debug("TickMonitor:: handleTimeTick() finished")
    }

    @VisibleForTesting
    inner class TimeTickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleTimeTick()
        }
    }

    private fun registerReceiver() {
        // The guard stops the same receiver from being registered twice.
        if (!receiverRegistered) {
            registrar.registerReceiver(receiver, tickIntentFilter)
            receiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        try {
            if (receiverRegistered) {
                registrar.unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The flag is reset even when unregistering throws, so a later disable() does not try
        // again.
        receiverRegistered = false
    }
}

/*
 * Registers broadcast receivers on the application context so that their callbacks run on one
 * shared background HandlerThread. registerReceiver forwards here without a permission. Instances
 * come from the companion, which keeps the first one it builds.
 */
package com.samsung.android.mediacontroller.f

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting

import c.a.b.a.c_2

class BroadcastRegistrar @VisibleForTesting constructor(private val appContext: Context) {
    private var looper: Looper? = null

    init {
        c_2.h(appContext)
    }

    @AnyThread
    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
        return this.registerReceiverOnBgThread(receiver, filter, null)
    }

    // Receivers are dispatched on a shared background looper that is created on first use.
    @AnyThread
    fun registerReceiverOnBgThread(
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        permission: String?
    ): Intent? {
        // The lock makes the null check and the thread start one step, so concurrent first calls
        // create a single thread, and the looper is not replaced afterwards.
        synchronized(this) {
            if (this.looper == null) {
                // Background priority, so receivers run below normal priority.
                val bgThread = HandlerThread("BgBroadcastRegistrar", Process.THREAD_PRIORITY_BACKGROUND)
                bgThread.start()
                this.looper = bgThread.looper
            }
            // Returns the current sticky broadcast matching the filter, or null; a non-null
            // permission limits senders to apps holding it.
            return this.appContext.registerReceiver(
                receiver,
                filter,
                permission,
                Handler(this.looper!!)
            )
        }
    }

    /**
     * Any exception, such as for an unregistered receiver, is swallowed, so repeated calls are
     * harmless.
     */
    fun unregisterReceiver(receiver: BroadcastReceiver) {
        try {
            this.appContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }

    }

    companion object Companion {
        private var instance: BroadcastRegistrar? = null

        /**
         * The context passed on later calls is ignored once the instance exists.
         */
        fun getInstance(context: Context) : BroadcastRegistrar = instance ?: synchronized(this) {
            instance ?: BroadcastRegistrar(context).also { instance = it }
        }
    }

}

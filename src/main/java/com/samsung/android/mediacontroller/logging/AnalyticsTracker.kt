/*
 * Sends screen and event logs through the analytics SDK. init starts SDK setup on a background
 * thread. The synchronized tracker getter blocks until that setup ends, then clears the future so
 * later calls skip the wait. Each send method logs its inputs, builds and sends a record, and
 * prints any exception instead of throwing, so callers never see a failure. If init was never
 * called, the getter returns the library instance without waiting.
 */
package com.samsung.android.mediacontroller.logging

import android.app.Application
import android.util.Log

import c.b.b.a.a.a
import c.b.b.a.a.b_2
import c.b.b.a.a.c_2
import c.b.b.a.a.e
import c.b.b.a.a.f

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AnalyticsTracker {
    val instance get() = this


    private const val TAG = "SamsungAnalyticsLogger"

    /**
     * Set by init and cleared by the first tracker access after setup ends.
     */
    private var initFuture: Future<*>? = null

    // Waits for a pending SDK initialization before handing out the instance
    @get:Synchronized
    private val tracker: f
        get() {
            if (initFuture != null) {
                try {
                    initFuture?.get()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                }

                // The future is cleared even when setup failed, so a failure is printed only once
                // and later calls do not wait again.
                initFuture = null
            }

            return f.a()
        }

    /**
     * Init Samsung Analytics SDK
     */
    fun init(application: Application) {
        // Each call creates a new single-thread executor, and a second call replaces the pending
        // future.
        initFuture = Executors.newSingleThreadExecutor().submit(InitTask(application))
    }

    /**
     * Dimension values may be null; each entry is logged before sending.
     */
    fun sendEventLog(screenName: String, eventId: String, eventName: String, dimension: Map<String, String?>) {
        Log.d(TAG, "sendEventLog enter  eventScreen:$screenName, eventId:$eventId, eventName:$eventName")

        for ((key, value) in dimension) {
            Log.d(TAG, "key:$key, value:$value")
        }
        try {
            val tracker: f = this.tracker
            val eventBuilder = c_2()
            eventBuilder.i(screenName)
            eventBuilder.g(eventId)
            eventBuilder.h(eventName)
            eventBuilder.f(dimension)
            val result = tracker.c(eventBuilder.a())
            Log.d(TAG, "sendEventLog logged  sendLog result : $result")
        } catch (e: a) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This works like sendEventLog but has only a screen id and no dimensions.
     */
    fun sendScreenLog(screenId: String) {
        Log.d(TAG, "sendScreenLog enter  screenId:$screenId")

        try {
            val tracker: f = this.tracker
            val screenBuilder = e()
            screenBuilder.g(screenId)
            val result = tracker.c(screenBuilder.a())
            Log.d(TAG, "sendScreenLog logged sendLog result : $result")
        } catch (ex: a) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    fun sendScreenLogWithParam(screenId: String, dimension: Map<String, String?>) {
        Log.d(TAG, "sendScreenLogWithParam enter  screenId:$screenId")

        for ((key, value) in dimension) {
            Log.d(TAG, "key:$key, value:$value")
        }
        try {
            val tracker: f = this.tracker
            val screenBuilder = e()
            screenBuilder.g(screenId)
            screenBuilder.f(dimension)
            val result = tracker.c(screenBuilder.a())
            Log.d(TAG, "sendScreenLogWithParam logged sendLog result : $result")
        } catch (ex: a) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Runs once on the executor thread and configures the SDK before any tracker access is
     * released.
     */
    private class InitTask(private val application: Application) : Runnable {

        override fun run() {
            val config = b_2()
            config.l("YOUR_TRACKING_ID")
            config.n("0.1")
            config.a()
            f.d(application, config)
        }
    }
}

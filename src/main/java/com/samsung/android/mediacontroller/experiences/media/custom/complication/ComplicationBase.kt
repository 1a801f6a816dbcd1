/*
 * Provides a base Wear complication provider that keeps the set of active complication ids in a
 * Room table and pushes media data built by subclasses. Activation and deactivation queue database
 * work on `taskRunner`. Each of these reports the resulting row count to `WcsProviderHelper`. An
 * update reads the current media session on a new thread, or waits for the first status change
 * from the control backend, then sends data through the `ComplicationManager`. The caller's thread
 * is held on a latch meanwhile. Subclasses only implement `buildComplicationData` and may use the
 * `PendingIntent` and text helpers.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationManager
import android.support.wearable.complications.ComplicationProviderService
import android.support.wearable.complications.ComplicationText
import android.text.TextUtils
import android.util.Log
import com.samsung.android.mediacontroller.MediaControlApp
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.common.AsyncTaskRunner
import com.samsung.android.mediacontroller.common.CompleteCallback
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDb
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationInfo
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager
import com.samsung.android.mediacontroller.manager.wcs.WcsProviderHelper
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class ComplicationBase() : ComplicationProviderService() {
    private val TAG = "ComplicationBase"
    private val taskRunner = AsyncTaskRunner()

    /**
     * Opened on first use, which happens inside the queued database tasks rather than at service
     * creation.
     */
    private val dbLazy = lazy {
        ComplicationDb.getDatabase(this)
    }

    private val daoLazy = lazy {
        dbLazy.value.complicationDao()
    }

    /**
     * `TAG + hashCode()` forms a per-instance key. `onDestroy` must pass the same string to
     * `stopKey` and `onContextDestroyed`, and it undoes the two registrations in reverse order.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        MediaControlApp.onContextCreated(TAG + hashCode())
        val sessionManager = WcsMediaSessionManager.getInstance()
        sessionManager.controlBackend.addActiveKey(TAG + hashCode())
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        val sessionManager = WcsMediaSessionManager.getInstance()
        sessionManager.controlBackend.stopKey(TAG + hashCode())
        MediaControlApp.onContextDestroyed(TAG + hashCode())
    }

    /**
     * The insert uses the `REPLACE` conflict strategy, so re-activating an id overwrites its row
     * instead of adding one. With ids 3 and 5 stored, activating 7 reports 3, while activating 3
     * again still reports 2.
     */
    private fun addComplication(id: Int, type: Int) {
        Log.d(TAG, "addComplication id:" + id + " type : " + type)
        taskRunner.executeAsync(Callable {
            daoLazy.value.insert(ComplicationInfo(id, type))
            return@Callable daoLazy.value.getAll()
        }, object : CompleteCallback<List<ComplicationInfo>> {
            override fun onComplete(result: List<ComplicationInfo>?) {
                reportCount(result)
            }
        })
    }

    /**
     * A null list is logged and nothing is reported, so the helper only ever sees a real count.
     */
    private fun reportCount(result: List<ComplicationInfo>?) {
        if (result == null) {
            Log.w(TAG, "list is null")
            return
        }
        WcsProviderHelper.onComplicationChanged(this@ComplicationBase, result.size)
    }

    /**
     * A missing id leaves the table unchanged, but the current count is still reported.
     */
    private fun removeComplication(id: Int) {
        Log.d(TAG, "removeComplication id:" + id)
        taskRunner.executeAsync(Callable {
            if (daoLazy.value.get(id) != null) {
                daoLazy.value.deleteById(id)
            }
            return@Callable daoLazy.value.getAll()
        }, object : CompleteCallback<List<ComplicationInfo>> {
            override fun onComplete(result: List<ComplicationInfo>?) {
                reportCount(result)
            }
        })
    }

    /**
     * Only a `RemoteException` from the manager is caught and printed. Exceptions thrown by the
     * builder reach the caller before this method runs.
     */
    private fun sendComplicationData(
        complicationId: Int,
        manager: ComplicationManager,
        data: ComplicationData?
    ) {
        try {
            manager.updateComplicationData(complicationId, data)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun onComplicationActivated(complicationId: Int, type: Int, manager: ComplicationManager?) {
        Log.d(TAG, "onComplicationActivated complicationId:" + complicationId + " , type:" + type)
        // The row is queued before the builder runs, so the id is recorded even if the subclass
        // throws below.
        addComplication(complicationId, type)
        try {
            buildComplicationData(complicationId, type, null)
        } catch (e: Exception) {
            Log.w(TAG, e.toString())
        }
    }

    override fun onComplicationDeactivated(complicationId: Int) {
        Log.d(TAG, "onComplicationDeactivated complicationId:" + complicationId)
        removeComplication(complicationId)
    }

    override fun onComplicationUpdate(complicationId: Int, type: Int, complicationManager: ComplicationManager) {
        Log.d(TAG, "onComplicationUpdate complicationId:" + complicationId)
        // The count of 1 means the first `countDown` releases the waiter, and any later call on
        // the already-zero latch does nothing.
        val latch = CountDownLatch(1)

        Thread {
            try {
                val sessionManager = WcsMediaSessionManager.getInstance()
                val sessionInfo = sessionManager.mediaSessionInfo
                // A session with data is rendered at once. Otherwise a listener is attached and
                // the data is rendered from the first status the backend delivers.
                if (sessionInfo?.sessionData != null) {
                    sendComplicationData(
                        complicationId,
                        complicationManager,
                        buildComplicationData(complicationId, type, sessionInfo)
                    )
                    latch.countDown()
                } else {
                    sessionManager.controlBackend.attachTarget(object : MediaStatusListener {
                        override fun onStatusChanged(status: MediaControlStatus?) {
                            try {
                                sendComplicationData(
                                    complicationId,
                                    complicationManager,
                                    buildComplicationData(complicationId, type, status)
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // This runs after the try/catch, so a failed build still releases the
                            // waiting thread instead of holding it for the full timeout.
                            latch.countDown()
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure before the listener is attached releases the waiter at once.
                latch.countDown()
            }
        }.start()
        // Blocks for at most 10 seconds while the worker thread delivers the data.
        try {
            // The boolean result is ignored, so the method returns the same way on delivery or on
            // timeout.
            latch.await(10, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * The request code is 100 plus the id (id 4 gives 104), which keeps one `PendingIntent` per
     * complication. `FLAG_UPDATE_CURRENT` refreshes the extras of an existing one. The broadcast
     * intent uses the same code, but activity and broadcast `PendingIntent`s are matched
     * separately.
     */
    fun createActivityIntent(complicationId: Int): PendingIntent {
        val intent = Intent("com.google.android.wearable.action.MEDIA_CONTROLS_GATEWAY")
        intent.putExtra("launch_by_complication", true)
        return PendingIntent.getActivity(
            this,
            (100 + complicationId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun createPlainText(textToDisplay: CharSequence?): ComplicationText {
        var text: CharSequence? = textToDisplay
        // Null or empty text falls back to the no-tracks string. The elvis below only satisfies
        // the nullable type, because `text` is non-null by then.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.item_no_tracks)
        }
        return ComplicationText.plainText(text ?: "")
    }

    protected fun createBroadcastIntent(
        context: Context?,
        complicationId: Int,
        key: String?
    ): PendingIntent {
        // `ComplicationIntentReceiver` gets the key and id as extras and uses them to tell which
        // action and which complication fired.
        val intent = Intent(context, ComplicationIntentReceiver::class.java)
        intent.putExtra("media_control_complication_key", key)
        intent.putExtra("media_control_complication_id", complicationId)
        return PendingIntent.getBroadcast(
            context,
            (100 + complicationId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * `status` is null on activation and may be null from the backend listener, so implementations
     * must handle it. A null return is passed to the manager unchanged.
     */
    abstract fun buildComplicationData(
        complicationId: Int,
        type: Int,
        status: MediaControlStatus?
    ): ComplicationData?
}

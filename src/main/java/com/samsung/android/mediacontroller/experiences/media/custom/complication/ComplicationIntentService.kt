/*
 * A background job service that turns complication tap actions into play or pause commands.
 * enqueue schedules the intent under a fixed job id. onHandleWork reads the action key, waits for
 * ControlManagerSelector to supply a ControlBackendProvider and passes the action to
 * forwardAction. onCreate and onDestroy register and release this instance with MediaControlApp
 * under the same key.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.samsung.android.mediacontroller.MediaControlApp
import com.samsung.android.mediacontroller.common.CompleteCallback
import com.samsung.android.mediacontroller.control.ControlManagerSelector
import com.samsung.android.mediacontroller.backend.ControlBackendProvider

/**
 * 컴플리케이션 수신 인텐트를 처리하는 [JobIntentService].
 */
class ComplicationIntentService : JobIntentService() {

    /**
     * Any other action, including the empty string used when the key is missing, is ignored.
     */
    private fun forwardAction(provider: ControlBackendProvider, action: String) {
        when (action) {
            "media_control_complication_action_play" -> {
                Log.d("ComplicationIntentService", "action - PLAY executed")
                provider.backend.sendPlay()
            }
            "media_control_complication_action_pause" -> {
                Log.d("ComplicationIntentService", "action - PAUSE executed")
                provider.backend.sendPause()
            }
        }
    }

    fun enqueue(context: Context?, intent: Intent?) {
        if (context != null) {
            // JobIntentService expects one job id per service class. A null intent becomes an
            // empty one, which onHandleWork reads as id 0 and action "".
            enqueueWork(context, ComplicationIntentService::class.java, 223,
                    intent ?: Intent())
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("ComplicationIntentService", "onCreate")
        MediaControlApp.onContextCreated("ComplicationIntentService" + hashCode())
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ComplicationIntentService", "onCreate")
        MediaControlApp.onContextDestroyed("ComplicationIntentService" + hashCode())
    }

    override fun onHandleWork(intent: Intent) {
        val complicationId = intent.getIntExtra("media_control_complication_id", 0)
        val action = intent.getStringExtra("media_control_complication_key") ?: ""
        Log.d("ComplicationIntentService", "onHandleWork Id:$complicationId / $action/ intent : $intent")

        // Nothing is sent until the selector calls back with a provider.
        ControlManagerSelector.getInstance().selectIfNeeded(
                true, object : CompleteCallback<ControlBackendProvider> {
            override fun onComplete(result: ControlBackendProvider) {

                forwardAction(result, action)
            }
        })
    }
}

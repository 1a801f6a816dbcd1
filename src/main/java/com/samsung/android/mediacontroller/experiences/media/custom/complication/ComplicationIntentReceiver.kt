/*
 * Receives complication broadcasts and splits them by key. The update key makes it ask
 * MediaComplicationProviderService to refresh every complication id stored in the database. Any
 * other key is copied, with its complication id, into a job for ComplicationIntentService.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.samsung.android.mediacontroller.MediaControlApp
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDao
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDb

class ComplicationIntentReceiver : BroadcastReceiver() {

    private val complicationDb: ComplicationDb by lazy {
        ComplicationDb.getDatabase(MediaControlApp.instance)
    }
    private val complicationDao: ComplicationDao by lazy {
        complicationDb.complicationDao()
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ComplicationReceiver", "Received intent : $intent")
        val key = intent.getStringExtra("media_control_complication_key")
        // The constant is on the left, so a missing key goes to the else branch; a missing id
        // extra there reads as 0.
        if ("media_control_complication_action_update" == key) {
            updateAllComplications(context)
        } else {
            val complicationId = intent.getIntExtra("media_control_complication_id", 0)

            Log.d("ComplicationReceiver", "complication [$complicationId] action : $key")
            ComplicationIntentService().enqueue(context, Intent(context, ComplicationIntentService::class.java).apply {
                putExtra("media_control_complication_key", key)
                putExtra("media_control_complication_id", complicationId)
            })
        }
    }

    /**
     * 등록된 모든 Complication View(들) 에 대해 업데이트를 요청
     */
    private fun updateAllComplications(context: Context?) {
        if (context == null) return
        Log.d("ComplicationReceiver", "updateComplicationViewAll()")
        // onReceive runs on the main thread, so the database read and the update requests go to a
        // new thread; the lazy DAO is first touched there.
        Thread {
            val list = complicationDao.getAll()
            Log.d("ComplicationReceiver", "db count : ${list.size}")
            ComponentName(context, MediaComplicationProviderService::class.java).run {
                // One requester bound to the provider service is reused for each stored id.
                val requester = android.support.wearable.complications.ProviderUpdateRequester(context, this)
                list.forEach {
                    Log.d("ComplicationReceiver", "Complication [ ${it.id} / ${it.type} ]")
                    requester.requestUpdate(it.id)
                }
            }
        }.start()
    }
}

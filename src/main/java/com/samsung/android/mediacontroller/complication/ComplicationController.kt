/*
 * A singleton broadcast task that asks this app's complication receiver to refresh all
 * complications. Each call compares the current session's playback state and title with the last
 * values sent and skips a repeat. Otherwise it sends the update broadcast, but only if the
 * complication table holds at least one row. The last sent values are kept in two fields shared
 * across calls.
 */
package com.samsung.android.mediacontroller.complication

import android.content.Intent
import android.text.TextUtils
import com.samsung.android.mediacontroller.MediaControlApp
import com.samsung.android.mediacontroller.broadcast.BroadcastTask
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDao
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDb
import com.samsung.android.mediacontroller.logging.Logger

class ComplicationController : BroadcastTask() {

    companion object {
        private var sInstance: ComplicationController? = null
        /**
         * The instance is checked once without the lock and again inside it, so concurrent first
         * calls create a single instance.
         */
        val instance: ComplicationController
            get() = sInstance ?: synchronized(this) {
                sInstance ?: ComplicationController().apply {
                    sInstance = this
                }
            }
    }

    private val logger = Logger("ComplicationBroadcastSender")

    private var lastPlayingState = -999
    private var lastTitle = ""

    /**
     * The lazy value is cached even when it is null, so if MediaControlApp.instance was null on
     * first use, no database is used for the rest of this instance's life.
     */
    private val complicationDb: ComplicationDb? by lazy {
        MediaControlApp.instance?.let {
            ComplicationDb.getDatabase(it)
        }
    }

    private val complicationDao: ComplicationDao? by lazy {
        complicationDb?.complicationDao()
    }

    override fun call(): Boolean {
        mMediaControlInfo?.mediaSessionData?.let {
            if (it.playbackState == lastPlayingState && TextUtils.equals(lastTitle, it.songTitle)) {
                logger.debug(
                    "complication update skipped - Same state " +
                            "[ lastPlaying : $lastPlayingState / new : ${it.playbackState}" +
                            " / lastTitle : $lastTitle / new : ${it.songTitle} ]"
                )

                // A skip also clears the stored values, so of three identical calls in a row the
                // first and third send and the second is skipped.
                lastTitle = ""
                lastPlayingState = -1
                return false
            }
        }
        val count = complicationDao?.getAll()?.size ?: 0
        logger.info("complication count : $count")
        if (count > 0) {
            logger.info("complication update requested")
            // setPackage keeps the broadcast inside this app; the update key and id 0 are what
            // ComplicationIntentReceiver checks before refreshing every stored complication.
            val broadcastIntent = Intent("com.samsung.android.media.control.complication.UPDATE")
            MediaControlApp.instance?.let {
                broadcastIntent.setPackage(it.packageName)
                broadcastIntent.putExtra("media_control_complication_key", "media_control_complication_action_update")
                broadcastIntent.putExtra("media_control_complication_id", 0)
                it.sendBroadcast(broadcastIntent)
            }

            mMediaControlInfo?.let { status ->
                status.mediaSessionData?.let {
                    lastTitle = it.songTitle
                    lastPlayingState = it.playbackState
                    return true
                }
            }
            lastTitle = ""
            lastPlayingState = -1
            return true
        }
        MediaControlApp.onContextCreated(logger.tag + hashCode())
        MediaControlApp.onContextDestroyed(logger.tag + hashCode())
        return false
    }
}

/*
 * Renders playback status from media backends into RemoteViews for a media-control tile and turns
 * its button taps into backend commands. A status listener on the WCS backend picks a control
 * target, LOCAL or anything else, and switchControlBackend hooks backendStatusListener onto the
 * matching backend. Each status then becomes a MediaControlTileInfo that updateTileView compares
 * with the stored tileInfo to push a full or partial view. A main-looper handler runs a 200 ms
 * progress ticker and a 1500 ms play/pause icon restore. Until initializeOnce has run, handler is
 * null and every post or remove through it does nothing.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.tile

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import com.google.android.clockwork.tiles.TileData
import com.google.android.clockwork.tiles.h
import com.samsung.android.mediacontroller.MediaControlApp
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.backend.MediaControlBackend
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.backend.MediaStatusListener
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.bitmath.AlbumArtLoader
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.h.DeviceProfile
import com.samsung.android.mediacontroller.logging.AnalyticsTracker
import com.samsung.android.mediacontroller.logging.Logger
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences
import com.samsung.android.mediacontroller.ui.audio.AudioDeviceActivity
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity
import com.samsung.android.mediacontroller.ui.volume.VolumeControlActivity

class MediaControlTileProviderService : h() {
    private val logger = Logger("MediaControlTileProviderService")

    /**
     * Set true by e and false by d; wcsStatusListener drops every status that arrives while this
     * is false.
     */
    private var isTileFocused = false
    /**
     * Starts at -1 and is overwritten by the id passed to d, e or g; every view push goes to
     * whatever id is stored here.
     */
    private var tileId = -1
    /**
     * Lets the first full update draw the plain play/pause icon even when playing state changed;
     * cleared after that draw.
     */
    private var isFirstPlayPauseUpdate = true

    /**
     * Chosen in switchControlBackend: LocalMediaController for LOCAL, RemoteBackendProvider for
     * any other target, including null.
     */
    private var backendProvider: ControlBackendProvider? = null
    /**
     * The backend that receives commands in onStartCommand and feeds backendStatusListener; stays
     * set across a d call and is nulled only in releaseTile.
     */
    private var controlBackend: MediaControlBackend? = null
    /**
     * Filled lazily by getWcsBackend and never cleared, so the same instance is reused for this
     * service's lifetime.
     */
    private var wcsBackend: MediaControlBackend? = null
    private var handler: Handler? = null
    /**
     * Last state drawn on the tile; updateTileView diffs each new info against it, so it must
     * still hold the old state while the view is built.
     */
    private var tileInfo: MediaControlTileInfo? = null
    private var mediaControlStatus: MediaControlStatus? = null
    private var targetType: ControlTargetType? = null
    /**
     * Set in e and g, reported as elapsed time when updateAll or updateDummy sends data, then
     * reset to 0 so each start is logged once.
     */
    private var sendStartTime: Long = 0
    /**
     * Cleared in clearControlBackends, so each e after a d runs initializeOnce again and starts
     * from a fresh tileInfo and handler.
     */
    private var isInitialized = false

    /**
     * Posted 1500 ms after a transition button is shown, to put the plain play or pause icon back.
     */
    private val playPauseIconRunnable = object : Runnable {
        override fun run() {
            logger.debug("mPlayPauseIconRunnable")
            updatePlayingIcon()
        }
    }

    /**
     * Runs updatePosition, which reposts this runnable every 200 ms; when controlBackend is null
     * nothing reposts it, so the ticker ends.
     */
    private val positionUpdateRunnable = object : Runnable {
        override fun run() {
            if (controlBackend != null) {
                updatePosition()
            }
        }
    }

    /**
     * Decides which target to control from WCS status and rebinds the backend; every path that
     * does not return early calls switchControlBackend.
     */
    private val wcsStatusListener = object : MediaStatusListener {
        override fun onStatusChanged(mediaControlInfo: MediaControlStatus) {
            logger.debug("WCS onMediaControlInfoChanged: $mediaControlInfo")
            if (!isTileFocused) {
                logger.warn("block update. tile blurred ")
                return
            }

            // With no live session the saved target is loaded first; the when below still replaces
            // it when the status names REMOTE or LOCAL.
            if (mediaControlInfo.controlState != ErrorType.SESSION_EXIST) {
                targetType = MediaControlPreferences.getCurrentControlTargetType()
                logger.debug("session not exist select last device : $targetType")
            } else {
                // Playing 상태가 아니면 last control status 를 업데이트 하지 않는다.
                if (mediaControlInfo.controlState != null) {
                    // Only a playing session is saved as the last target, so a paused session on
                    // another device does not change the saved choice.
                    if (mediaControlInfo.sessionData.isPlaying) {
                        logger.debug("update last device : ${mediaControlInfo.targetType}")
                        MediaControlPreferences.setCurrentControlTargetType(mediaControlInfo.targetType)
                    }
                }

                // Only with a live session does an unchanged target skip rebinding; e.g. current
                // LOCAL and status LOCAL returns here, leaving the backend as it is.
                if (targetType != null && targetType == mediaControlInfo.targetType) {
                    logger.debug("control target type not changed: $targetType")
                    return
                }
            }

            when (mediaControlInfo.targetType) {
                ControlTargetType.REMOTE -> run {
                    targetType = ControlTargetType.REMOTE
                    switchControlBackend()
                    return@run
                }
                ControlTargetType.LOCAL -> run {
                    targetType = ControlTargetType.LOCAL
                    switchControlBackend()
                    return@run
                }
                else -> run {
                    // No target in the status: fall back to the saved target, and force LOCAL on a
                    // standalone device.
                    targetType = MediaControlPreferences.getCurrentControlTargetType()
                    logger.info("wcs control target type is none --> $targetType")
                    if (DeviceProfile.isStandAlone) {
                        targetType = ControlTargetType.LOCAL
                    }
                    switchControlBackend()
                    return@run
                }
            }
        }
    }

    /**
     * Feeds every non-null backend status into a new tile info and a view update; unlike the WCS
     * listener it does not check isTileFocused.
     */
    private val backendStatusListener = object : MediaStatusListener {
        override fun onStatusChanged(mediaControlInfo: MediaControlStatus?) {
            if (mediaControlInfo == null) {
                logger.warn("$targetType mediaControlInfo is null")
                return
            }

            mediaControlStatus = mediaControlInfo
            logger.debug("Current : $targetType, TargetType : ${mediaControlStatus?.targetType}, MediaStatus : ${mediaControlStatus?.controlState}, Volume : ${mediaControlStatus?.currentVolume}")
            if (mediaControlStatus != null) {
                val newTileInfo: MediaControlTileInfo = createTileInfo(mediaControlStatus!!)
                updateTileInfo(newTileInfo)
            }
        }
    }

    companion object {
        /**
         * Ids of -2 or below are ignored by d, e and g; -1, the initial tileId, is not treated as
         * unsupported.
         */
        protected fun isUnsupportedId(id: Int): Boolean {
            return id <= -2
        }
    }

    /**
     * Maps position to a 0..1000 bar value, adding the time elapsed since lastPositionUpdateTime
     * while playing. Example: position 30000, duration 120000, playing, 2000 ms since the update
     * gives 32000 * 1000 / 120000 = 266. A -1 duration or position gives -1, a position past the
     * duration gives 1000, and a zero position or duration stays -1, which callers treat as
     * hidden.
     */
    private fun calcProgress(tileInfo: MediaControlTileInfo, log: Boolean): Int {
        val PROGRESS_INVALID = -1
        val PROGRESS_MAX = 1000
        val positionOffset: Long = if (tileInfo.isPlaying) {
            System.currentTimeMillis() - tileInfo.lastPositionUpdateTime
        } else {
            0
        }

        var progress: Int = PROGRESS_INVALID
        if (tileInfo.duration == -1L || tileInfo.position == -1L) {
            progress = PROGRESS_INVALID
        } else if (tileInfo.position > tileInfo.duration) {
            progress = PROGRESS_MAX
        } else if (tileInfo.duration > 0 && tileInfo.position > 0) {
            progress = ((tileInfo.position + positionOffset) * PROGRESS_MAX / tileInfo.duration).toInt()
        }

        if (log) {
            logger.info("updateTileView value: $progress, position: ${tileInfo.position}, duration: ${tileInfo.duration}, delta: ${(System.currentTimeMillis() - tileInfo.lastPositionUpdateTime)}")
        }
        return progress
    }

    /**
     * Each update starts from a fresh RemoteViews on the same layout; click intents are attached
     * only for full or focused redraws.
     */
    private fun createRemoteViews(createClickListeners: Boolean): RemoteViews {
        val views = RemoteViews(packageName, R.layout.media_control_tile)
        if (createClickListeners) {
            // All three play/pause views send the same action, so a tap toggles playback whichever
            // of them is visible.
            views.setOnClickPendingIntent(R.id.btn_playpause, createActionPendingIntent("tile_action_play_pause"))
            views.setOnClickPendingIntent(R.id.btn_play_to_pause, createActionPendingIntent("tile_action_play_pause"))
            views.setOnClickPendingIntent(R.id.btn_pause_to_play, createActionPendingIntent("tile_action_play_pause"))
            views.setOnClickPendingIntent(R.id.btn_next, createActionPendingIntent("tile_action_next"))
            views.setOnClickPendingIntent(R.id.btn_prev, createActionPendingIntent("tile_action_prev"))
            views.setOnClickPendingIntent(R.id.btn_audio_output, createAudioPendingIntent())
            views.setOnClickPendingIntent(R.id.fl_tile_top_click_area, createSelectDevicePendingIntent())
        }
        return views
    }

    private fun tileKey(): String {
        // The key passed to addActiveKey and to stopKey must match, so it comes from this
        // instance's hashCode and is stable for its lifetime.
        return "KEY_TILE" + this.hashCode()
    }

    /**
     * Builds display state from a status. Title falls back from track title, to artist, to app
     * label, to the resume string; artist is kept only when the track title is used. Example:
     * empty title with artist X gives title X and an empty artist. The ticker is stopped here for
     * every state that is not playing; updateTileView restarts it.
     */
    private fun createTileInfo(mediaControlStatus: MediaControlStatus): MediaControlTileInfo {
        val applicationInfo = mediaControlStatus.appInfo
        val sessionData = mediaControlStatus.sessionData
        val newInfo = MediaControlTileInfo()
        newInfo.isWatch = targetType == ControlTargetType.LOCAL
        if (applicationInfo != null) {
            logger.debug("PackageName : ${applicationInfo.appPackageName}, appName : ${applicationInfo.applicationLabel}, Icon : ${applicationInfo.appIcon}")
            newInfo.packageName = applicationInfo.appPackageName ?: ""
            newInfo.appName = applicationInfo.applicationLabel ?: ""
            newInfo.icon = applicationInfo.appIcon
        } else {
            logger.debug("appInfo is null")
        }

        var title: String? = ""
        var artist: String? = ""
        // The SESSION_EXIST and else branches differ only in the baseline used when tileInfo is
        // null: -1 there and 0 here, so a session timestamp of 0 is taken only in the
        // SESSION_EXIST branch.
        when (mediaControlStatus.controlState) {
            ErrorType.NO_SESSION_INFO -> {
                title = resources.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
                newInfo.icon = null
                stopPositionUpdate()
            }
            ErrorType.NO_MEDIA_APPS -> {
                title = resources.getString(R.string.no_information)
                newInfo.icon = null
                stopPositionUpdate()
            }
            ErrorType.NOT_CONNECTED -> {
                title = resources.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB)
                newInfo.icon = null
                stopPositionUpdate()
            }
            ErrorType.NO_TRACK_INFO -> {
                if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.applicationLabel)) {
                    title = applicationInfo.applicationLabel
                } else {
                    title = resources.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
                    newInfo.icon = null
                }
                stopPositionUpdate()
            }
            // Position data from the session is taken only if its timestamp is newer than the
            // stored one; otherwise the stored values are copied so an older report cannot move
            // the bar back.
            ErrorType.SESSION_EXIST -> {
                if (sessionData != null) {
                    logger.debug("Title : ${sessionData.title}, Artist : ${sessionData.artist}, Playing : ${sessionData.isPlaying}, SupportPrev : ${sessionData.supportsPrevious()}, SupportNext : ${sessionData.supportsNext()}, position : ${sessionData.position}, duration : ${sessionData.duration}, lastPositionUpdateTime : ${sessionData.lastPositionUpdateTime}, albumArt : ${sessionData.albumArt}")
                    if (!TextUtils.isEmpty(sessionData.title)) {
                        title = sessionData.title
                        artist = sessionData.artist
                    } else {
                        if (!TextUtils.isEmpty(sessionData.artist)) {
                            title = sessionData.artist
                        } else {
                            if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.applicationLabel)) {
                                title = applicationInfo.applicationLabel
                            } else {
                                title = resources.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
                            }
                        }
                    }

                    // While buffering, the previous isPlaying is kept, so the button keeps its
                    // last icon until a settled state arrives.
                    if (sessionData.playbackState == PlaybackState.STATE_BUFFERING) {
                        newInfo.isPlaying = tileInfo != null && tileInfo!!.isPlaying
                        stopPositionUpdate()
                    } else {
                        newInfo.isPlaying = sessionData.isPlaying
                        if (!sessionData.isPlaying) stopPositionUpdate()
                    }

                    newInfo.isSupportPrev = sessionData.supportsPrevious()
                    newInfo.isSupportNext = sessionData.supportsNext()
                    if (sessionData.lastPositionUpdateTime > (tileInfo?.lastPositionUpdateTime ?: -1)) {
                        newInfo.position = sessionData.position
                        newInfo.duration = sessionData.duration
                        newInfo.lastPositionUpdateTime = sessionData.lastPositionUpdateTime
                    } else if (tileInfo != null) {
                        newInfo.position = tileInfo!!.position
                        newInfo.duration = tileInfo!!.duration
                        newInfo.lastPositionUpdateTime = tileInfo!!.lastPositionUpdateTime
                    }

                    newInfo.albumArt = sessionData.albumArt
                } else {
                    stopPositionUpdate()
                }
            }
            else -> {
                if (sessionData != null) {
                    logger.debug("Title : ${sessionData.title}, Artist : ${sessionData.artist}, Playing : ${sessionData.isPlaying}, SupportPrev : ${sessionData.supportsPrevious()}, SupportNext : ${sessionData.supportsNext()}, position : ${sessionData.position}, duration : ${sessionData.duration}, lastPositionUpdateTime : ${sessionData.lastPositionUpdateTime}, albumArt : ${sessionData.albumArt}")
                    if (!TextUtils.isEmpty(sessionData.title)) {
                        title = sessionData.title
                        artist = sessionData.artist
                    } else {
                        if (!TextUtils.isEmpty(sessionData.artist)) {
                            title = sessionData.artist
                        } else {
                            if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.applicationLabel)) {
                                title = applicationInfo.applicationLabel
                            } else {
                                title = resources.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
                            }
                        }
                    }

                    if (sessionData.playbackState == PlaybackState.STATE_BUFFERING) {
                        newInfo.isPlaying = tileInfo != null && tileInfo!!.isPlaying
                        stopPositionUpdate()
                    } else {
                        newInfo.isPlaying = sessionData.isPlaying
                        if (!sessionData.isPlaying) stopPositionUpdate()
                    }

                    newInfo.isSupportPrev = sessionData.supportsPrevious()
                    newInfo.isSupportNext = sessionData.supportsNext()
                    if (sessionData.lastPositionUpdateTime > (tileInfo?.lastPositionUpdateTime ?: 0)) {
                        newInfo.position = sessionData.position
                        newInfo.duration = sessionData.duration
                        newInfo.lastPositionUpdateTime = sessionData.lastPositionUpdateTime
                    } else if (tileInfo != null) {
                        newInfo.position = tileInfo!!.position
                        newInfo.duration = tileInfo!!.duration
                        newInfo.lastPositionUpdateTime = tileInfo!!.lastPositionUpdateTime
                    }

                    newInfo.albumArt = sessionData.albumArt
                } else {
                    stopPositionUpdate()
                }
            }
        }

        // Every state except SESSION_EXIST and INVALID gets zero position and duration stamped
        // now. The fresh timestamp routes updateTileView down its normal path, and the zero
        // duration makes calcProgress return -1, so the bar is hidden.
        if (mediaControlStatus.controlState != ErrorType.SESSION_EXIST && mediaControlStatus.controlState != ErrorType.INVALID) {
            newInfo.position = 0
            newInfo.duration = 0
            newInfo.lastPositionUpdateTime = System.currentTimeMillis()
        }

        newInfo.title = title ?: ""
        newInfo.artist = artist ?: ""
        // A current volume of 0 is shown as muted.
        newInfo.isMute = mediaControlStatus.currentVolume == 0
        // Stored as an ordinal; the rest of the class compares it against ErrorType ordinals.
        newInfo.mediaStatus = mediaControlStatus.controlState.ordinal
        return newInfo
    }

    /**
     * Opens the volume screen for the given target. Extras do not tell PendingIntents apart, so
     * with request code 0 and FLAG_UPDATE_CURRENT the latest build's extras are what every earlier
     * copy delivers.
     */
    private fun createVolumePendingIntent(type: ControlTargetType): PendingIntent {
        val intent: Intent = Intent(this, VolumeControlActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.putExtra("KEY_CONTROL_TARGET_TYPE", type)
        intent.putExtra("KEY_LAUNCH_BY_WIDGET", true)
        intent.putExtra("KEY_EVENT_VALUE", if (type == ControlTargetType.LOCAL) "Watch" else "Phone")
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Fetched on first use from the WCS session manager and cached; a null result is retried on
     * the next call.
     */
    private fun getWcsBackend(): MediaControlBackend? {
        if (wcsBackend == null) {
            wcsBackend = WcsMediaSessionManager.getInstance().controlBackend
        }
        return wcsBackend
    }

    /**
     * Registers the context under the same name releaseTile unregisters, creates a default
     * tileInfo, and binds handler to the main looper so the view runnables run there.
     */
    private fun initializeOnce() {
        if (!isInitialized) {
            MediaControlApp.onContextCreated("MediaControlTileProviderService" + this.hashCode())
            tileInfo = MediaControlTileInfo()
            logger.debug("onCreate position : " + tileInfo?.position + ", duration: " + tileInfo?.duration + ", current: " + tileInfo?.lastPositionUpdateTime)
            handler = Handler(Looper.getMainLooper())
            isInitialized = true
        }
    }

    /**
     * Detaches the old backend before the field is reassigned, since afterward it can no longer be
     * reached to remove the listener or key.
     */
    private fun switchControlBackend() {
        logger.debug("onControlTargetTypeChanged $targetType")
        if (controlBackend != null) {
            logger.debug("clear prev control backend $targetType")
            controlBackend?.removeStateListener(backendStatusListener)
            controlBackend?.stopKey(tileKey())
        }

        backendProvider = if (targetType == ControlTargetType.LOCAL) LocalMediaController.getInstance() else RemoteBackendProvider.getInstance()
        controlBackend = backendProvider?.backend

        // Attaching on the new backend makes it report to backendStatusListener, which rebuilds
        // the tile.
        if (controlBackend != null) {
            controlBackend?.let {
                it.addStateListener(backendStatusListener)
                it.addActiveKey(tileKey())
                it.attachTarget(backendStatusListener)
            }
        }
    }

    private fun updateAlbumArtCache() {
        // Removed first in every case, so the cache never keeps art from an earlier track when the
        // current one has none.
        AlbumArtLoader.remove(this, "tile_last_album_art")
        if (tileInfo != null && tileInfo!!.albumArt != null) {
            AlbumArtLoader.save(this, tileInfo?.albumArt, "tile_last_album_art")
        }
    }

    private fun startPositionUpdate() {
        logger.debug("startPositionUpdate")
        // Removing before posting keeps at most one tick pending, and each call delays the next
        // tick by a full 200 ms.
        handler?.removeCallbacks(positionUpdateRunnable)
        handler?.postDelayed(positionUpdateRunnable, 200)
    }

    private fun stopPositionUpdate() {
        logger.debug("stopPositionUpdate")
        handler?.removeCallbacks(positionUpdateRunnable)
    }

    /**
     * Redraws every view from the stored tileInfo without diffing. tileFocused decides whether
     * click intents are attached and is also passed to the builder. The bar here uses the raw
     * position with no elapsed-time offset; e.g. 60000 of 240000 gives 250.
     */
    private fun updateAll(tileFocused: Boolean) {
        val views = createRemoteViews(tileFocused)
        val tileInfo = this.tileInfo
        if (tileInfo != null) {
            logger.debug("updateAll forceUpdate:" + tileFocused)
            logger.info("updateAll tile info : " + this.tileInfo)

            if (tileInfo.isWatch) {
                views.setContentDescription(R.id.tile_root_view, getString(R.string.sr_watch_text))
                views.setImageViewResource(R.id.device_icon, R.drawable.ic_icon_watch)
                views.setContentDescription(R.id.device_icon, getString(R.string.sr_watch_text))
                views.setOnClickPendingIntent(R.id.btn_volume, createVolumePendingIntent(ControlTargetType.LOCAL))
                views.setViewVisibility(R.id.btn_volume, View.VISIBLE)
                views.setViewVisibility(R.id.btn_volume_disable, View.GONE)
                if (DeviceProfile.isShopDemo) {
                    views.setViewVisibility(R.id.btn_audio_output, View.GONE)
                } else {
                    views.setViewVisibility(R.id.btn_audio_output, View.VISIBLE)
                }
            } else {
                views.setContentDescription(R.id.tile_root_view, getString(R.string.sr_phone_text))
                views.setImageViewResource(R.id.device_icon, R.drawable.ic_icon_phone)
                views.setOnClickPendingIntent(R.id.btn_volume, createVolumePendingIntent(ControlTargetType.REMOTE))
                if (this.tileInfo != null && this.tileInfo!!.mediaStatus == ErrorType.NOT_CONNECTED.ordinal) {
                    views.setViewVisibility(R.id.btn_volume, View.GONE)
                    views.setViewVisibility(R.id.btn_volume_disable, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.btn_volume, View.VISIBLE)
                    views.setViewVisibility(R.id.btn_volume_disable, View.GONE)
                }
                views.setViewVisibility(R.id.btn_audio_output, View.GONE)
            }

            views.setContentDescription(R.id.btn_audio_output, getString(R.string.audio_device_title))
            views.setContentDescription(R.id.btn_volume, getString(R.string.volume_text))

            if (tileInfo.icon == null) {
                views.setViewVisibility(R.id.app_icon, View.GONE)
            } else {
                views.setViewVisibility(R.id.app_icon, View.VISIBLE)
                views.setImageViewBitmap(R.id.app_icon, this.tileInfo?.icon)
                views.setContentDescription(R.id.app_icon, this.tileInfo?.appName)
            }
            views.setTextViewText(R.id.title, this.tileInfo?.title)
            views.setTextViewText(R.id.artist, this.tileInfo?.artist)

            views.setViewVisibility(R.id.btn_playpause, View.VISIBLE)
            views.setViewVisibility(R.id.btn_play_to_pause, View.INVISIBLE)
            views.setViewVisibility(R.id.btn_pause_to_play, View.INVISIBLE)
            if (tileInfo.isPlaying) {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.pause)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.pause_text))
            } else {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.play)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.play_text))
            }

            if (tileInfo.isSupportPrev) {
                views.setViewVisibility(R.id.btn_prev, View.VISIBLE)
                views.setViewVisibility(R.id.btn_prev_disable, View.GONE)
            } else {
                views.setViewVisibility(R.id.btn_prev, View.GONE)
                views.setViewVisibility(R.id.btn_prev_disable, View.VISIBLE)
            }
            if (tileInfo.isSupportNext) {
                views.setViewVisibility(R.id.btn_next, View.VISIBLE)
                views.setViewVisibility(R.id.btn_next_disable, View.GONE)
            } else {
                views.setViewVisibility(R.id.btn_next, View.GONE)
                views.setViewVisibility(R.id.btn_next_disable, View.VISIBLE)
            }
            if (tileInfo.isMute) {
                views.setImageViewResource(R.id.btn_volume, R.drawable.ic_mute)
            } else {
                views.setImageViewResource(R.id.btn_volume, R.drawable.ic_volume)
            }

            // The bar is shown only when both position and duration are positive; otherwise it is
            // set to GONE.
            if (tileInfo.duration > 0 && tileInfo.position > 0) {
                views.setViewVisibility(R.id.progressbar, View.VISIBLE)
                views.setViewVisibility(R.id.progressBarBackground, View.VISIBLE)
                var value = 0
                if (tileInfo.position > tileInfo.duration) {
                    value = 1000
                }
                if (tileInfo.duration > 0 && tileInfo.position > 0) {
                    value = (tileInfo.position * 1000 / tileInfo.duration).toInt()
                }

                logger.info("updateAll value: $value, position: ${this.tileInfo?.position}, duration: ${this.tileInfo?.duration}")
                views.setProgressBar(R.id.progressbar, 1000, value, false)
            } else {
                views.setViewVisibility(R.id.progressbar, View.GONE)
            }

            if (this.tileInfo?.albumArt == null) {
                views.setViewVisibility(R.id.album_art, View.GONE)
            } else {
                views.setImageViewBitmap(R.id.album_art, this.tileInfo?.albumArt)
                views.setViewVisibility(R.id.album_art, View.VISIBLE)
            }
            // This redraw already shows the plain icon, so a pending restore would only repeat it.
            handler?.removeCallbacks(playPauseIconRunnable)
        }

        val endTime = System.currentTimeMillis()
        if (sendStartTime > 0) {
            logger.debug("sendData time : " + (endTime - sendStartTime))
            sendStartTime = 0
        }

        val data = TileData.b_2()
                .d(views)
                .c(tileFocused)
                .a()
        this.h(tileId, data)
    }

    /**
     * Sent when g runs before any tile info exists; it uses a placeholder layout with no click
     * intents and does not store tileId.
     */
    private fun updateDummy(tileId: Int) {
        logger.debug("updateDummy")
        val view = RemoteViews(packageName, R.layout.media_control_tile_dummy)
        val data = TileData.b_2()
                .d(view)
                .c(false)
                .a()

        val endTime = System.currentTimeMillis()
        if (sendStartTime > 0) {
            logger.debug("sendData time : " + (endTime - sendStartTime))
            sendStartTime = 0
        }

        this.h(tileId, data)
    }

    /**
     * Partial push that draws only the plain play or pause icon and hides both transition views;
     * used by the restore runnable and by d.
     */
    private fun updatePlayingIcon() {
        val views = createRemoteViews(false)
        if (tileInfo != null) {
            logger.debug("updatePlayingIcon")
            views.setViewVisibility(R.id.btn_playpause, View.VISIBLE)
            views.setViewVisibility(R.id.btn_play_to_pause, View.INVISIBLE)
            views.setViewVisibility(R.id.btn_pause_to_play, View.INVISIBLE)
            if (tileInfo?.isPlaying == true) {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.pause)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.pause_text))
            } else {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.play)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.play_text))
            }
        }

        val data = TileData.b_2()
                .d(views)
                .c(false)
                .a()
        this.h(tileId, data)
    }

    /**
     * Ticker body: redraws only the bar from the extrapolated progress and always reposts itself,
     * so it keeps ticking until stopPositionUpdate removes it.
     */
    private fun updatePosition() {
        val views = createRemoteViews(false)
        if (tileInfo != null) {
            val value = calcProgress(tileInfo!!, true)
            // -1, 0 or a non-positive duration hide the bar, the same rule updateTileView uses.
            if (value == -1 || value == 0 || tileInfo!!.duration <= 0) {
                views.setViewVisibility(R.id.progressbar, View.GONE)
            } else {
                views.setProgressBar(R.id.progressbar, 1000, value, false)
                views.setViewVisibility(R.id.progressbar, View.VISIBLE)
            }
        }

        val data = TileData.b_2()
                .d(views)
                .c(false)
                .a()
        this.h(tileId, data)
        handler?.postDelayed(positionUpdateRunnable, 200)
    }

    private fun updateTileInfo(newInfo: MediaControlTileInfo) {
        // The view must be built before the assignment: updateTileView diffs against the stored
        // tileInfo, and assigning first would make the equality check return at once.
        updateTileView(newInfo)
        tileInfo = newInfo
    }

    private fun updateTileView(newInfo: MediaControlTileInfo) {
        // Skips the push when the new info equals the stored one under MediaControlTileInfo's
        // equals.
        if (newInfo == tileInfo) return

        var fullUpdate: Boolean
        // A title change, including the first info after initialization, counts as a full update.
        // A full update re-attaches click intents and rewrites the title; otherwise only the other
        // fields are sent.
        if (tileInfo?.title != newInfo.title) {
            logger.info("updateTileView FULL! : $newInfo")
            fullUpdate = true
        } else {
            logger.info("updateTileView PARTIAL! : $newInfo")
            fullUpdate = false
        }

        val views = createRemoteViews(fullUpdate)
        if (newInfo.isWatch) {
            views.setImageViewResource(R.id.device_icon, R.drawable.ic_icon_watch)
            views.setOnClickPendingIntent(R.id.btn_volume, createVolumePendingIntent(ControlTargetType.LOCAL))
            views.setViewVisibility(R.id.btn_volume, View.VISIBLE)
            views.setViewVisibility(R.id.btn_volume_disable, View.GONE)

            if (DeviceProfile.isShopDemo) {
                views.setViewVisibility(R.id.btn_audio_output, View.GONE)
            } else {
                views.setViewVisibility(R.id.btn_audio_output, View.VISIBLE)
            }
        } else {
            views.setImageViewResource(R.id.device_icon, R.drawable.ic_icon_phone)
            views.setOnClickPendingIntent(R.id.btn_volume, createVolumePendingIntent(ControlTargetType.REMOTE))
            if (newInfo.mediaStatus == ErrorType.NOT_CONNECTED.ordinal) {
                views.setViewVisibility(R.id.btn_volume, View.GONE)
                views.setViewVisibility(R.id.btn_volume_disable, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.btn_volume, View.VISIBLE)
                views.setViewVisibility(R.id.btn_volume_disable, View.GONE)
            }
            views.setViewVisibility(R.id.btn_audio_output, View.GONE)
        }

        views.setContentDescription(R.id.btn_audio_output, getString(R.string.audio_device_title))
        views.setContentDescription(R.id.btn_volume, getString(R.string.volume_text))

        if (newInfo.icon == null) {
            views.setViewVisibility(R.id.app_icon, View.GONE)
        } else {
            views.setViewVisibility(R.id.app_icon, View.VISIBLE)
            views.setImageViewBitmap(R.id.app_icon, newInfo.icon)
            views.setContentDescription(R.id.app_icon, newInfo.appName)
        }
        if (fullUpdate) { // Title 이 바뀌었을 경우만 갱신한다.
            views.setTextViewText(R.id.title, newInfo.title)
        }
        views.setTextViewText(R.id.artist, newInfo.artist)

        // The plain icon is drawn on the first full update, or on a full update where playing
        // state did not change. Example: with the same title, going from playing to paused is
        // partial, so the else branch shows the pause-to-play view, and 1500 ms later
        // updatePlayingIcon draws the play icon.
        if (fullUpdate && (isFirstPlayPauseUpdate || ((tileInfo?.isPlaying) == newInfo.isPlaying))) {
            views.setViewVisibility(R.id.btn_playpause, View.VISIBLE)
            views.setViewVisibility(R.id.btn_play_to_pause, View.INVISIBLE)
            views.setViewVisibility(R.id.btn_pause_to_play, View.INVISIBLE)
            if (newInfo.isPlaying) {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.pause)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.pause_text))
            } else {
                views.setImageViewResource(R.id.btn_playpause, R.drawable.play)
                views.setContentDescription(R.id.btn_playpause, getString(R.string.play_text))
            }
            isFirstPlayPauseUpdate = false
            handler?.removeCallbacks(playPauseIconRunnable)
        } else { // show the transition button, then restore the plain icon after a delay
            // A partial update with unchanged playing state touches neither button set, so
            // whatever is already shown stays.
            if (tileInfo?.isPlaying != newInfo.isPlaying) {
                views.setViewVisibility(R.id.btn_playpause, View.INVISIBLE)
                if (newInfo.isPlaying) {
                    views.setViewVisibility(R.id.btn_play_to_pause, View.VISIBLE)
                    views.setContentDescription(R.id.btn_play_to_pause, getString(R.string.pause_text))
                    views.setViewVisibility(R.id.btn_pause_to_play, View.INVISIBLE)
                } else {
                    views.setViewVisibility(R.id.btn_play_to_pause, View.INVISIBLE)
                    views.setContentDescription(R.id.btn_play_to_pause, getString(R.string.play_text))
                    views.setViewVisibility(R.id.btn_pause_to_play, View.VISIBLE)
                }
                handler?.removeCallbacks(playPauseIconRunnable)
                handler?.postDelayed(playPauseIconRunnable, 1500)
            }
        }

        // The description is set on every update so it follows the real state even while a
        // transition view is showing.
        if (newInfo.isPlaying) {
            views.setContentDescription(R.id.btn_playpause, getString(R.string.pause_text))
        } else {
            views.setContentDescription(R.id.btn_playpause, getString(R.string.play_text))
        }

        if (newInfo.isSupportPrev) {
            views.setViewVisibility(R.id.btn_prev, View.VISIBLE)
            views.setViewVisibility(R.id.btn_prev_disable, View.GONE)
        } else {
            views.setViewVisibility(R.id.btn_prev, View.GONE)
            views.setViewVisibility(R.id.btn_prev_disable, View.VISIBLE)
        }
        if (newInfo.isSupportNext) {
            views.setViewVisibility(R.id.btn_next, View.VISIBLE)
            views.setViewVisibility(R.id.btn_next_disable, View.GONE)
        } else {
            views.setViewVisibility(R.id.btn_next, View.GONE)
            views.setViewVisibility(R.id.btn_next_disable, View.VISIBLE)
        }
        if (newInfo.isMute) {
            views.setImageViewResource(R.id.btn_volume, R.drawable.ic_mute)
        } else {
            views.setImageViewResource(R.id.btn_volume, R.drawable.ic_volume)
        }

        var value = -1
        var duration: Long = 0
        // Progress comes from TilePreferences, as saved on blur, when the stored info is newer
        // than the new one or the new info has no valid position or duration; otherwise it comes
        // from the new info.
        if ((tileInfo?.lastPositionUpdateTime
                        ?: -1L) > newInfo.lastPositionUpdateTime ||
                newInfo.duration == -1L ||
                newInfo.position == -1L) {

            // restore the progress from the last saved position
            val position = TilePreferences.getPosition(this)
            duration = TilePreferences.getDuration(this)
            // No elapsed time is added here, so the bar shows the position as it was when it was
            // saved.
            value = calcProgressValue(position, duration)
            tileInfo?.position = value.toLong()
            tileInfo?.duration = duration
        } else {
            // update from normal position, duration
            value = calcProgress(newInfo, true)
            duration = newInfo.duration
            if (newInfo.isPlaying) startPositionUpdate()
        }

        // Hidden for -1, 0 or a non-positive duration; in the restore path duration is the saved
        // one.
        if (value == -1 || value == 0 || duration <= 0) {
            views.setViewVisibility(R.id.progressbar, View.GONE)
        } else {
            views.setProgressBar(R.id.progressbar, 1000, value, false)
            views.setViewVisibility(R.id.progressbar, View.VISIBLE)
        }

        if (newInfo.albumArt == null) {
            views.setViewVisibility(R.id.album_art, View.GONE)
        } else {
            views.setImageViewBitmap(R.id.album_art, newInfo.albumArt)
            views.setViewVisibility(R.id.album_art, View.VISIBLE)
        }

        val data = TileData.b_2()
                .d(views)
                .c(fullUpdate)
                .a()
        this.h(tileId, data)
    }

    /**
     * Cancels any pending resume and unhooks both listeners and the tile key. The backend fields
     * stay set, so e can re-attach controlBackend on the next call.
     */
    private fun clearControlBackends() {
        logger.debug("clearControlBackends")
        if (controlBackend != null) {
            controlBackend?.let {
                it.cancelResume()
                it.removeStateListener(backendStatusListener)
                it.stopKey(tileKey())
            }
        }
        if (wcsBackend != null) {
            wcsBackend?.let {
                it.removeStateListener(wcsStatusListener)
                it.stopKey(tileKey())
            }
        }
        isInitialized = false
    }

    /**
     * Full teardown: once targetType and controlBackend are null, onStartCommand ignores action
     * intents and the position ticker does no work.
     */
    private fun releaseTile() {
        stopPositionUpdate()
        clearControlBackends()
        targetType = null
        controlBackend = null
        MediaControlApp.onContextDestroyed("MediaControlTileProviderService" + this.hashCode())
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.debug("onDestroy")
        releaseTile()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // With no bound target or backend there is nothing to send, so the start is stopped
        // without reading the action.
        if (targetType == null || controlBackend == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val action = intent.action
        logger.debug("onStartCommand() action:" + action)
        // Analytics labels come from the stored tile state: the device is Watch only for a local
        // target, and the app is None when no package name is known.
        val targetValue = if (tileInfo != null && tileInfo!!.isWatch) "Watch"
                        else "Phone"
        val appValue = if (tileInfo?.packageName == null || tileInfo!!.packageName.isEmpty()) "None"
                        else if (tileInfo != null) tileInfo!!.packageName else null


        when (action) {
            "tile_action_play_pause" -> {
                // Toggles by the stored playing state: pause if playing, otherwise by status a
                // toast when not connected, a resume request when there is no session or no media
                // app, or a plain play.
                if (tileInfo != null && tileInfo!!.isPlaying) {
                    controlBackend?.sendPause()
                    AnalyticsTracker.instance.sendEventLog("Widget", "MDC0012", "Widget Pause Play", mapOf(Pair("Button", "Pause"), Pair("Device", targetValue), Pair("App", appValue)))
                } else {
                    if (tileInfo != null && tileInfo!!.mediaStatus == ErrorType.NOT_CONNECTED.ordinal) {
                        logger.debug("not connectied")
                        Toast.makeText(this, R.string.connect_using_bluetooth_then_try_again, Toast.LENGTH_SHORT).show()
                    } else if (tileInfo != null && tileInfo!!.mediaStatus == ErrorType.NO_SESSION_INFO.ordinal ||
                        tileInfo != null && tileInfo!!.mediaStatus == ErrorType.NO_MEDIA_APPS.ordinal) {
                        controlBackend?.let {
                            // The runnable passed to sendResume only logs.
                            it.sendResume(object : Runnable {
                                override fun run() {
                                    logger.debug("resumePlayback timeout")
                                }
                            })
                        }
                    } else {
                        controlBackend?.sendPlay()
                    }
                    AnalyticsTracker.instance.sendEventLog("Widget", "MDC0012", "Widget Pause Play", mapOf(Pair("Button", "Play"), Pair("Device", targetValue), Pair("App", appValue)))
                }
            }
            "tile_action_next" -> {
                controlBackend?.sendNext()
                AnalyticsTracker.instance.sendEventLog("Widget", "MDC0014", "Widget Next", mapOf(Pair("Device", targetValue), Pair("App", appValue)))
            }
            "tile_action_prev" -> {
                controlBackend?.sendPrevious()
                AnalyticsTracker.instance.sendEventLog("Widget", "MDC0013", "Widget Previous", mapOf(Pair("Device", targetValue), Pair("App", appValue)))
            }
            "tile_action_volume" -> {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // ADJUST_SAME leaves the music volume unchanged and only shows the system volume
                // UI.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                AnalyticsTracker.instance.sendEventLog("Widget", "MDC0016", "Volume", mapOf(Pair("Device", targetValue)))
            }
            else -> {

            }
        }

        // Each action intent is a one-shot request, so the start is stopped and START_NOT_STICKY
        // keeps the system from restarting the service to redeliver it.
        stopSelf(startId)
        return Service.START_NOT_STICKY
    }

    override fun d(tileId: Int) {
        super.d(tileId)
        logger.debug("onTileBlur:$tileId")
        // Cleared before the id check, so WCS updates are blocked even for an unsupported id.
        isTileFocused = false
        if (isUnsupportedId(tileId)) return

        // The pending restore is cancelled and the plain icon drawn at once, so no transition view
        // stays visible after backends detach.
        handler?.removeCallbacks(playPauseIconRunnable)
        this.tileId = tileId

        updatePlayingIcon()
        updateAlbumArtCache()
        clearControlBackends()
        stopPositionUpdate()

        if (tileInfo != null) {
            // Saves the position extrapolated to now with the current time. Example: playing at
            // 30000 with its last update 5000 ms ago saves 35000. updateTileView later reads it
            // back when fresh data is missing or older.
            if (tileInfo!!.position != -1L) {
                // TilePreferences.savePlaybackState 에 저장 된 position 위치를 보정한다.
                val position = tileInfo!!.position
                val duration = tileInfo!!.duration
                val baseTime = System.currentTimeMillis()
                val linePosition = if (tileInfo!!.isPlaying) {
                    position + (baseTime - tileInfo!!.lastPositionUpdateTime)
                } else {
                    position
                }

                logger.debug("onTileBlur position : $linePosition, duration: ${tileInfo?.duration}, current: $baseTime")
                TilePreferences.savePlaybackState(linePosition, duration, baseTime)
            } else {
                logger.debug("onTileBlur invalid position")
            }
        }
    }

    override fun e(tileId: Int) {
        super.e(tileId)
        logger.debug("onTileFocus:$tileId")
        // Focusing marks the start for the send-time log and reopens the WCS listener gate before
        // the id check.
        sendStartTime = System.currentTimeMillis()
        isTileFocused = true
        if (isUnsupportedId(tileId)) return

        // After a d call this reinitializes and replaces tileInfo, so the first status after
        // refocus is drawn as a full update.
        initializeOnce()
        this.tileId = tileId

        AnalyticsTracker.instance.sendScreenLog("MDC004")

        // The WCS status decides the target and, through switchControlBackend, binds the control
        // backend.
        getWcsBackend()?.let {
            it.attachTarget(wcsStatusListener)
            it.addStateListener(wcsStatusListener)
            it.addActiveKey(tileKey())
        }

        // Re-attaches a backend kept from an earlier focus; this matters when the WCS status
        // returns early because the target is unchanged and so never rebinds.
        controlBackend?.let {
            it.addStateListener(backendStatusListener)
            it.addActiveKey(tileKey())
            it.attachTarget(backendStatusListener)
        }
    }

    override fun f(tileId: Int) {
        super.f(tileId)
        logger.debug("onTileRemove:$tileId")
        releaseTile()
    }

    override fun g(tileId: Int) {
        logger.debug("onTileUpdate start")
        // With no tile info yet a placeholder is drawn; otherwise the stored state is fully
        // redrawn without click intents.
        sendStartTime = System.currentTimeMillis()
        if (!isUnsupportedId(tileId)) {
            if (tileInfo == null) {
                updateDummy(tileId)
            } else {
                this.tileId = tileId
                updateAll(false)
            }
        }
    }

    /**
     * Opens the audio output screen; it is shown only for the watch target, so the event value is
     * always Watch.
     */
    private fun createAudioPendingIntent(): PendingIntent {
        val intent: Intent  = Intent(this, AudioDeviceActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("KEY_LAUNCH_BY_WIDGET", true)
        intent.putExtra("KEY_EVENT_VALUE", "Watch")
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createActionPendingIntent(action: String): PendingIntent {
        // All action intents use request code 0, but their actions differ, so each button gets its
        // own PendingIntent.
        val intent: Intent = Intent(this, MediaControlTileProviderService::class.java).setAction(action)
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createSelectDevicePendingIntent(): PendingIntent {
        val intent: Intent = Intent(this, SelectDeviceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("KEY_LAUNCH_BY_WIDGET", true)
        // Reads this.tileInfo at build time; inside updateTileView that is still the state before
        // the new info is stored.
        intent.putExtra("KEY_EVENT_VALUE", if (tileInfo!=null && tileInfo!!.isWatch) "CurrentWatch" else "CurrentPhone")
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Same mapping as calcProgress with no elapsed-time offset; any other non-positive position or
     * duration also gives -1. Example: 45000 of 180000 gives 1000 * 45000 / 180000 = 250.
     */
    private fun calcProgressValue(position: Long, duration: Long): Int {
        val PROGRESS_INVALID: Int = -1
        val PROGRESS_MAX: Int = 1000

        var progress: Int
        if (duration == PROGRESS_INVALID.toLong() || position == PROGRESS_INVALID.toLong()) {
            progress = PROGRESS_INVALID
        } else if (position > duration) {
            progress = PROGRESS_MAX
        } else if (duration > 0 && position > 0) {
            progress = (PROGRESS_MAX * position / duration).toInt()
        } else {
            progress = PROGRESS_INVALID
        }

        logger.info("updateTileView value: $progress, position: $position, duration: $duration")
        return progress
    }
}

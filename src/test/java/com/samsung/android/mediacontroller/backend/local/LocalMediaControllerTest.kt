/*
 * Checks what the local controller does when two sessions are active. It should show the playing
 * one with its app label and the music volume. It should send transport commands to that session
 * as media keys, and it should follow volume-change broadcasts. The sessions and the volume are
 * set before getInstance, and the test waits for the block list and the first status before
 * reading it.
 */
package com.samsung.android.mediacontroller.backend.local

import android.content.Intent
import android.media.AudioManager
import android.media.session.PlaybackState
import android.view.KeyEvent.KEYCODE_MEDIA_NEXT
import android.view.KeyEvent.KEYCODE_MEDIA_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY
import android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalMediaControllerTest {

    @Test
    fun playingSessionIsShownAndControlledThroughTheBackend() {
        installMediaApp("com.example.radio", "Radio")
        installMediaApp("com.example.player", "Player")
        // The paused radio session is activated first, so the playing one has to be chosen by its
        // state and not by its order.
        AppSession("com.example.radio", "News", "Anchor", PlaybackState.STATE_PAUSED).activate()
        val playing = AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)

        val local = LocalMediaController.getInstance()
        idleUntil { BlockPackageManager.getInstance(app).initialized && local.currentStatus?.sessionData != null }
        val status = local.currentStatus
        assertEquals(listOf("Song", "Band", "Player", true, 6),
            listOf(status.sessionData.title, status.sessionData.artist, status.appInfo.applicationLabel,
                status.sessionData.isPlaying, status.currentVolume))

        // The expected key codes show that each command reaches the session as a media-button
        // press, not as a transport call.
        local.backend.run { sendPause(); sendPlay(); sendNext(); sendPrevious() }
        assertEquals(listOf(KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_PREVIOUS),
            playing.received)

        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        // The volume is changed before the broadcast is sent; idleUntil { true } runs the looper
        // once so the receiver handles the broadcast.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        idleUntil { true }
        assertEquals(9, local.currentStatus.currentVolume)
    }
}

/*
 * Checks that a skip voice action aimed at a session on the watch reaches the local player as one
 * next-track key per request. This must also hold for a request made after the first answer.
 */
package com.samsung.android.mediacontroller.bixbyhandler

import android.media.session.PlaybackState
import android.os.Bundle
import android.view.KeyEvent.KEYCODE_MEDIA_NEXT
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.waitFor
import com.samsung.android.sdk.bixby2.AssistantHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.sysui.MediaSessionProvider

/** Voice actions on the watch's own player; a class of its own, as the watch's controller is a singleton. */
@RunWith(RobolectricTestRunner::class)
class WatchVoiceActionTest {

    @Test
    fun eachSkipAskedSkipsOneTrackAlsoAfterTheAppClosedItsControllers() {
        // localSession true marks the system's active session as being on the watch, so the
        // request goes to the local player.
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply { packageName = "com.example.player"; title = "Song"; localSession = true })
        installMediaApp("com.example.player", "Player")
        val player = AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        // ACTION_SKIP_TO_NEXT in the actions lets the player accept a skip.
        shadowOf(player.controller).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(PlaybackState.ACTION_SKIP_TO_NEXT).build())
        // The app closes its controllers when the first answer ends its last context.
        repeat(2) {
            val callback = AssistantHost.executeAction("SkipSong", Bundle())
            waitFor("answer") { callback.response != null }
        }
        // Exactly two next keys: no skip was lost after the controllers closed, and none was sent
        // twice.
        assertEquals(listOf<Any>(KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_NEXT), player.received)
    }
}

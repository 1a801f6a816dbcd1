/*
 * Checks two timing rules of the local backend. First, a position check that an earlier playback
 * update scheduled must not reset the rising-position flag that a later update set. Second, after
 * a seek back past the start, the next seek must start from its own position.
 */
package com.samsung.android.mediacontroller.backend.local

import android.media.session.PlaybackState
import android.os.Looper
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalPositionCheckTest {

    @Test
    fun advancedPositionIsNotUndoneByAnEarlierScheduledRecheck() {
        installMediaApp("com.example.player", "Player")
        val playing = AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        BlockPackageManager.getInstance(app).version
        val local = LocalMediaController.getInstance()
        idleUntil { local.currentStatus?.sessionData != null }

        for (position in listOf(2000L, 3000L)) {
            shadowOf(playing.controller).executeOnPlaybackStateChanged(
                PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, position, 1f).build())
            // Each update is delivered and handled before the next one, so 2000 then 3000 ms reads
            // as a rising position.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(true, local.currentStatus.sessionData.isPositionIncreased)
        // Two seconds of looper clock let any check queued by the first update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, local.currentStatus.sessionData.isPositionIncreased)
    }

    @Test
    fun seekBackPastTheStartLeavesTheNextSeekToStartFromItsOwnPosition() {
        val backend = LocalMediaBackend(app, null, null, null)
        // 5_000 - 10_500 falls below zero, and the call answers that with -1.
        assertEquals(-1L, backend.calculateSeekPosition(5_000, 200_000, -10_500))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second seek is measured from its own 60_000, with nothing carried over from the
        // first seek.
        assertEquals(70_501L, backend.calculateSeekPosition(60_000, 200_000, 10_500))
    }
}

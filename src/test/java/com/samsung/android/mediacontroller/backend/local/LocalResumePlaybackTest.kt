/*
 * Checks resume when no session is active. The backend presses play on the last-used app at once.
 * If no playback follows within the wait, it reports failure, shows a toast and opens that app.
 */
package com.samsung.android.mediacontroller.backend.local

import android.os.Looper
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.mediaButtonsSentTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalResumePlaybackTest {

    @Test
    fun resumeWithoutSessionPressesPlayOnLastAppThenOpensIt() {
        installMediaApp("com.example.player", "Player")
        // With no session, the saved last app is what resume targets.
        LocalMediaPreferences.setLastMediaApp("com.example.player")
        val local = LocalMediaController.getInstance()
        idleUntil { local.isReady }
        val backend = local.backend
        var failed = false
        backend.sendResume { failed = true }
        // 100 ms is enough for the down/up pair but well short of the failure timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(ACTION_DOWN, ACTION_UP), mediaButtonsSentTo("com.example.player"))
        assertEquals(false, failed)

        // No session ever appears, so the longer wait reaches the failure path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(true, failed)
        assertEquals("Can't play. Try in the app.", ShadowToast.getTextOfLatestToast())
        assertEquals("com.example.player", shadowOf(app).nextStartedActivity.`package`)
    }
}

/*
 * Checks that cancelResume clears a pending resume, so a second sendResume presses play again at
 * once.
 */
package com.samsung.android.mediacontroller.backend.local

import android.view.KeyEvent.ACTION_DOWN
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.mediaButtonsSentTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalResumeRetryTest {

    @Test
    fun resumeClearedByTheScreenCanBeAskedAgainAtOnce() {
        installMediaApp("com.example.player", "Player")
        LocalMediaPreferences.setLastMediaApp("com.example.player")
        val local = LocalMediaController.getInstance()
        idleUntil { local.isReady }

        // The looper does not run here, so each press shows only its key-down; two downs show that
        // the second request was not dropped.
        local.backend.run { sendResume {}; cancelResume(); sendResume {} }
        assertEquals(listOf(ACTION_DOWN, ACTION_DOWN), mediaButtonsSentTo("com.example.player"))
    }
}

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
class MusicAppResumeTest {

    @Test
    fun resumeWithNoSessionNorLastAppPressesPlayOnTheMusicApp() {
        installMediaApp("com.example.music", "Music", music = true)
        val local = LocalMediaController.getInstance()
        idleUntil { local.isReady }
        local.backend.runOnMain {}
        assertEquals(listOf(ACTION_DOWN), mediaButtonsSentTo("com.example.music"))
    }
}

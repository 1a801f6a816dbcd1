package com.samsung.android.mediacontroller.control

import android.media.session.PlaybackState
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.savedExceptionList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
class ListedMediaAppSelectionTest {

    @Test
    fun localAnswerIsDeliveredAfterTheWatchFellBackToAListedMediaApp() {
        savedExceptionList("media_app", "com.example.player")
        installMediaApp("com.example.player", "Player")
        val local = LocalMediaController.getInstance()
        // Waits for the selection from the list before any session exists, so the selector's
        // answer comes after it.
        idleUntil { local.selectedMediaApp != null }

        AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        // The provider's session is flagged localSession, the case in which LOCAL is expected
        // below.
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply { packageName = "com.example.player"; title = "Song"; localSession = true })
        var chosen: ControlBackendProvider? = null
        // The callback may run on a later pass, so the result is captured in a variable and polled
        // until it is set.
        ControlManagerSelector.getInstance().select { chosen = it }
        idleUntil { chosen != null }
        assertEquals(ControlTargetType.LOCAL, chosen!!.targetType)
    }
}

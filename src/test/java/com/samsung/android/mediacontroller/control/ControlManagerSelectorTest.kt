/*
 * Checks the order in which the selector picks local or remote control. The system session's
 * answer decides first, then which side has a session, then the last-used control type. selected()
 * waits for the asynchronous choice. The steps run in sequence on one provider and one paused
 * local session, and each step builds on the one before.
 */
package com.samsung.android.mediacontroller.control

import android.media.session.PlaybackState
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.backend.ControlBackendProvider
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.common.ControlTargetType.LOCAL
import com.samsung.android.mediacontroller.common.ControlTargetType.REMOTE
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.phone.StandInPhone
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
class ControlManagerSelectorTest {

    private fun selected(): ControlBackendProvider {
        var chosen: ControlBackendProvider? = null
        // select answers through a callback, so the looper runs until that callback has been
        // called.
        ControlManagerSelector.getInstance().select { chosen = it }
        idleUntil { chosen != null }
        return chosen!!
    }

    private fun wcsSession(onWatch: Boolean) = MediaSessionProvider.Session().apply {
        packageName = "com.example.player"; title = "Song"; localSession = onWatch
    }

    @Test
    fun picksByTheWcsAnswerThenByEachSidesSessionThenByTheLastUsedType() {
        val systemUi = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        installMediaApp("com.example.player", "Player")
        AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PAUSED).activate()

        // localSession false names the phone's session, so remote is chosen even though a local
        // session exists.
        systemUi.setSession(wcsSession(onWatch = false))
        assertEquals(REMOTE, selected().targetType)
        systemUi.setSession(wcsSession(onWatch = true))
        assertEquals(LOCAL, selected().targetType)

        systemUi.setSession(null)
        // With no system session, the watch's own paused session leads to local.
        assertEquals(LOCAL, selected().targetType)

        StandInPhone(app, "phone", "Phone").apply {
            setApp("com.example.tunes", "Tunes"); setPlaylist(StandInPhone.Track("Tune", "Singer", 60_000, null))
        }.join()
        val remote = RemoteBackendProvider.getInstance()
        remote.backend.addActiveKey("test")
        // Once the phone's session is reported as SESSION_EXIST, both sides have a session.
        idleUntil { remote.currentStatus?.controlState == ErrorType.SESSION_EXIST }
        // With sessions on both sides, the last-used type decides, so REMOTE here picks remote.
        MediaControlPreferences.setCurrentControlTargetType(REMOTE)
        assertEquals(REMOTE, selected().targetType)
    }
}

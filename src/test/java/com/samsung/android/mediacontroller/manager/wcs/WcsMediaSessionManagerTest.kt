package com.samsung.android.mediacontroller.manager.wcs

import android.content.Intent
import android.media.session.PlaybackState
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.mediacontroller.backend.MediaControlStatus
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.control.MediaControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
class WcsMediaSessionManagerTest {

    @Test
    fun systemUiPushReachesManagerAndItsListenersAndCommandsReachTheProvider() {
        val provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        val manager = WcsMediaSessionManager.getInstance()
        val heard = mutableListOf<MediaControlStatus>()
        // Records every status the backend hands out, so the last one can be compared by identity.
        manager.controlBackend.addStateListener { heard.add(it) }

        provider.setSession(MediaSessionProvider.Session().apply {
            packageName = "com.example.player"; appName = "Player"; title = "Song"; artist = "Band"
            // isPlaying and supportsPrevious are expected false, since neither is set here.
            position = 5000; supportsNext = true
        })
        shadowOf(Looper.getMainLooper()).idle()
        val info = manager.mediaSessionInfo
        // The same object, not merely an equal one: listeners receive the manager's own info.
        assertSame(info, heard.last())
        assertEquals(listOf("Song", "Band", "Player", false, true, false),
            info.sessionData.run { listOf(title, artist, info.appInfo.applicationLabel, isPlaying, supportsNext(), supportsPrevious()) })

        // Three commands in a row, checked on the provider before the looper is idled.
        manager.controlBackend.run { sendPlay(); sendNext(); sendVolumeUp() }
        // Play gives STATE_PLAYING and next gives position 0. One volume-up leaves the volume one
        // fifteenth above 0.5, about 0.567.
        assertEquals(listOf(PlaybackState.STATE_PLAYING, 0L, 0.5f + 1f / 15),
            provider.session.run { listOf(playingState, position, volume) })
        // Only after idling does the manager show the provider's new playing state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, manager.mediaSessionInfo.sessionData.isPlaying)
    }

    /** Now playing is left with the screen off, then the system UI reports every session removed. */
    @Test
    fun allSessionsRemovedWhileTheScreenIsOffClosesNowPlaying() {
        val provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        DataLayerNetwork.reset()
        val screen = Robolectric.buildActivity(MediaControlActivity::class.java,
            Intent().putExtra("CONTROL_TARGET_TYPE", ControlTargetType.REMOTE)).setup()
        // The screen is marked not interactive before pause and stop, so the activity finds the
        // screen off.
        shadowOf(screen.get().getSystemService(PowerManager::class.java)).setIsInteractive(false)
        screen.pause().stop()
        // A null session is the system UI reporting every session removed.
        provider.setSession(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.get().isFinishing)
    }

    /** The control backend stops and starts again before the stored complications are read. */
    @Test
    fun backendStartedAgainBeforeTheComplicationsAreReadStaysSubscribed() {
        val provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        // Start, stop and start again in one go, before any complication is read.
        WcsMediaSessionManager.getInstance().controlBackend.run { addActiveKey("a"); stopKey("a"); addActiveKey("a") }
        // The real sleep gives the background read time to run before the looper is idled.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, provider.unsubscribeCount)
    }
}

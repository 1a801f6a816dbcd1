/*
 * Checks how a play command sent to the phone back end affects a media app that is playing on the
 * watch. The watch session and the phone both run com.example.player, which is saved under
 * do_not_pause, so the first play leaves the watch untouched. After the phone switches to another
 * app and announces the change, a second play must send the watch session a pause key.
 */
package com.samsung.android.mediacontroller.control

import android.media.session.PlaybackState
import android.view.KeyEvent
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.savedExceptionList
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.phone.StandInPhone

@RunWith(RobolectricTestRunner::class)
class CrossPlayingControlTest {

    @Test
    fun playingOnThePhonePausesTheWatchUnlessItIsTheSameDoNotPauseApp() {
        // The package saved under do_not_pause is the same one the watch and the phone play first.
        savedExceptionList("do_not_pause", "com.example.player")
        installMediaApp("com.example.player", "Player")
        val watch = AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        val local = LocalMediaController.getInstance()
        val phone = StandInPhone(app, "phone", "Phone").apply {
            setApp("com.example.player", "Player"); setPlaylist(StandInPhone.Track("Tune", "Singer", 60_000, null))
        }.join()
        val remote = RemoteBackendProvider.getInstance()
        // Activates the phone back end under the key test. The wait that follows holds until the
        // local controller is ready and the phone's status names the same package.
        remote.backend.addActiveKey("test")
        idleUntil { local.isReady && remote.currentStatus?.appInfo?.appPackageName == "com.example.player" }

        remote.backend.sendPlay()
        idleUntil { true }
        // Nothing reaches the watch session, because the phone is playing the listed app.
        assertEquals(emptyList<Any>(), watch.received)

        phone.setApp("com.example.tunes", "Tunes")
        // Pushing mediametadata makes the phone report its new app. The wait checks that the
        // status changed before the second play is sent.
        phone.push("mediametadata")
        idleUntil { remote.currentStatus.appInfo.appPackageName == "com.example.tunes" }
        remote.backend.sendPlay()
        // With a different app on the phone, play there pauses the watch: the first key the
        // session receives is a media pause.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, watch.received.first())
    }
}

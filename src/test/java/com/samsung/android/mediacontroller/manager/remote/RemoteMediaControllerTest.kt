package com.samsung.android.mediacontroller.manager.remote

import com.samsung.android.mediacontroller.waitFor
import android.os.Looper
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.backend.ErrorType
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.phone.StandInPhone
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteMediaControllerTest {
    private lateinit var phone: StandInPhone

    @Before
    fun setUp() {
        phone = playingPhone()
    }

    @After
    fun tearDown() {
        // The back end comes from getInstance and is shared, so destroying it keeps one test's
        // connection out of the next.
        remote.destroy()
    }

    private fun fromPhone(json: String) {
        // Sends bytes as if from phone-1 to this node on /w_media_control/m.
        DataLayerNetwork.sendMessage("phone-1", DataLayerNetwork.getLocalNodeId(), "/w_media_control/m", json.toByteArray())
    }

    @Test
    fun findsPhoneAndShowsItsTrack() {
        // Overrides the 7 of 15 set by playingPhone, so 5 of 25 on the watch proves the volume
        // came from the phone.
        phone.setVolume(5, 25)
        startAndShowTrack()
        waitFor("the phone's volume") { status?.currentVolume == 5 && status?.maxVolume == 25 }
        val s = status!!
        assertEquals("Artist A", s.sessionData!!.artist)
        assertEquals("Music", s.appInfo!!.applicationLabel)
        assertEquals("Galaxy", s.displayName)
    }

    @Test
    fun commandsReachPhoneAndItsNewStateComesBack() {
        startAndShowTrack()
        remote.backend.sendPlay()
        waitFor("paused") { status?.sessionData?.isPlaying == false }
        remote.backend.sendNext()
        waitFor("next track") { status?.sessionData?.title == "Song B" }
        remote.backend.sendVolumeUp()
        // From 7 of 15, one step up gives 8 on both the watch status and the phone.
        waitFor("volume up") { status?.currentVolume == 8 }
        assertEquals(8, phone.volume)
    }

    @Test
    fun replyFromAnotherNodeRestartsLookup() {
        startAndShowTrack()
        // From here on replies come from phone-2. The update is still taken, and the back end then
        // looks the phone up again and ends connected to phone-1.
        phone.replyFrom("phone-2")
        phone.setPlaying(false)
        phone.push("playbackstate")
        waitFor("the reply from phone-2") { status?.sessionData?.isPlaying == false }
        waitFor("the looked-up phone") { MediaControlPreferences.getConnectedDeviceId() == "phone-1" && status?.deviceId == "phone-1" }
    }

    @Test
    fun phoneThatBecomesReachableLaterIsAskedToKeepSending() {
        phone.leave()
        remote.backend.addActiveKey("test")
        waitFor("no phone") { status?.controlState == ErrorType.NOT_CONNECTED }
        Thread.sleep(3100) // past the 3 s in which the same watch state is not sent again
        // Joining later makes the phone reachable. It must receive the watch state on and then
        // report its track.
        phone.join()
        waitFor("the watch state sent to the phone") { phone.watchState == "on" }
        waitFor("the phone's track") { showsTrack() }
    }

    @Test
    fun screenOffTurnsThePingToAmbientAndScreenOnBack() {
        startAndShowTrack()
        remote.disconnect() // now playing stops with the screen off
        remote.setPingEnabled(true) // the ping job
        waitFor("the ambient request") { phone.watchState == "aod" }
        remote.connect() // and starts again with the screen on
        waitFor("the normal request") { phone.watchState == "on" }
    }

    @Test
    fun phoneMessagesOfOtherTypesOrBufferingDoNotChangeState() {
        startAndShowTrack()
        // The msgType 1 message and the unparsable text must both be ignored. The msgType 4
        // message with state 6 is the buffering update: its position 9000 is taken, yet the track
        // still counts as playing.
        fromPhone("""{"msgId":"playbackstate","msgType":"1","deviceId":"phone-1","data":{"state":"2","position":"5000"}}""")
        fromPhone("not json")
        fromPhone("""{"msgId":"playbackstate","msgType":"4","deviceId":"phone-1","data":{"state":"6","position":"9000"}}""")
        waitFor("the buffering update") { status?.sessionData?.position == 9000L }
        assertTrue(status!!.sessionData!!.isPlaying)
    }

    @Test
    fun silentPhoneTurnsInvalidIntoNotConnectedAfterTenSeconds() {
        phone.leave()
        remote.backend.addActiveKey("test")
        waitFor("no phone") { status?.controlState == ErrorType.NOT_CONNECTED }
        // Stopping the key, adding a peer and activating again gives a phone that is present but
        // silent.
        remote.backend.stopKey("test")
        // The empty handler drops every message, so this peer never answers.
        DataLayerNetwork.addPeer("phone-1", "Galaxy", { }, "w_media_control")
        remote.backend.addActiveKey("test")
        waitFor("a phone that does not answer") { status?.controlState == ErrorType.INVALID }
        // After nine simulated seconds the state is still INVALID. Three more seconds, twelve in
        // all, pass the ten-second limit, and NOT_CONNECTED follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(ErrorType.INVALID, status!!.controlState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(ErrorType.NOT_CONNECTED, status!!.controlState)
    }

    @Test
    fun phoneThatCannotPlayRunsTheFailureCallback() {
        // A phone with no app gives NO_SESSION_INFO, a state in which resume cannot play.
        phone.setApp(null, null)
        remote.backend.addActiveKey("test")
        waitFor("connected") { status?.controlState == ErrorType.NO_SESSION_INFO }
        var failed = false
        // The failure lambda sets the flag, and the toast text must then match the string asking
        // the user to try on the phone.
        remote.backend.sendResume { failed = true }
        waitFor("the failure callback and toast") { failed && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.can_not_play_try_on_your_phone),
            ShadowToast.getTextOfLatestToast())
    }
}

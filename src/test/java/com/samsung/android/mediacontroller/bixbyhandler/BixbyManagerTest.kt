package com.samsung.android.mediacontroller.bixbyhandler

import android.media.session.PlaybackState
import android.os.Bundle
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.sdk.bixby2.AssistantHost
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.phone.StandInPhone
import standin.sysui.MediaSessionProvider

/** Voice actions on the phone's media, the target the system's active session names. */
@RunWith(RobolectricTestRunner::class)
class BixbyManagerTest {
    private lateinit var phone: StandInPhone

    @Before
    fun setUp() {
        // The network is reset first, so only this test's phone is on it.
        DataLayerNetwork.reset()
        phone = StandInPhone(RuntimeEnvironment.getApplication(), "phone-1", "Galaxy").join()
        phone.setApp("com.example.music", "Music")
        phone.setPlaylist(StandInPhone.Track("Song A", "Artist A", 200_000, null),
            StandInPhone.Track("Song B", "Artist B", 180_000, null))
        phone(playing = true)
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply {
                title = "Song A"; artist = "Artist A"; packageName = "com.example.music"
                playingState = PlaybackState.STATE_PLAYING
            })
    }

    /** Sets the phone's state; the phone tells the watch, as it does on every change. */
    private fun phone(playing: Boolean, position: Long = 0) {
        phone.setPlaying(playing)
        phone.setPosition(position)
        // Pushing both items is what tells the watch about the change.
        phone.push("mediametadata", "playbackstate")
    }

    /** The assistant asks; the answer comes while the app's main looper runs. */
    private fun ask(action: String): String {
        val callback = AssistantHost.executeAction(action, Bundle())
        waitFor("answer to $action") { callback.response != null }
        return callback.response
    }


    /**
     * A success answer names the current track and the phone's music app.
     */
    private fun playing(title: String, artist: String) =
        """{"currentPlaying":{"title":"$title","artist":"$artist","packageName":"com.example.music","activityName":"Music"},"result":"success","description":""}"""

    @Test
    fun playWhenPausedAnswersTheTrack() {
        // The phone is paused first, so play is a real change and is answered with the track.
        phone(playing = false)
        assertEquals(playing("Song A", "Artist A"), ask("PlayMusic"))
        assertEquals(true, phone.isPlaying)
    }

    @Test
    fun pauseWhenPlayingSucceeds() {
        assertEquals("""{"result":"success","description":""}""", ask("PauseMusic"))
        assertEquals(false, phone.isPlaying)
    }

    @Test
    fun skipSongAnswersTheNextTrack() {
        assertEquals(playing("Song B", "Artist B"), ask("SkipSong"))
        // Index 1 is Song B, the second track of the playlist.
        assertEquals(1, phone.trackIndex)
    }

    @Test
    fun previousSongGoesBackATrack() {
        ask("SkipSong")
        // The phone moves to 30 s into Song B before the request, and the test then waits for
        // index 0.
        phone(playing = true, position = 30_000)
        // The answer names whichever track the first confirming update shows.
        assert(ask("PreviousSong").endsWith(""""result":"success","description":""}"""))
        waitFor("previous track") { phone.trackIndex == 0 }
    }

    @Test
    fun replayRestartsTheTrack() {
        phone(playing = true, position = 30_000)
        // From 30 s in, replay stays on track 0 and answers with Song A.
        assertEquals(playing("Song A", "Artist A"), ask("ReplayCurrentSong"))
        assertEquals(0, phone.trackIndex)
        // A position under 5 s shows the track was sent back to its start.
        assert(phone.position < 5_000)
    }

    @Test
    fun nothingPlayingAnswersNoMediaExists() {
        phone(playing = false)
        // With the phone paused there is nothing to pause, and the answer is NoMediaExists.
        assertEquals("""{"result":"failure","description":"NoMediaExists"}""", ask("PauseMusic"))
    }

    @Test
    fun playWhenAlreadyPlayingSaysSo() {
        // setUp left the phone playing, so play is refused.
        assertEquals("""{"result":"failure","description":"MediaAlreadyPlay"}""", ask("PlayMusic"))
    }

    @Test
    fun overlappingRequestsAreEachAnswered() {
        val first = AssistantHost.executeAction("PauseMusic", Bundle())
        val second = AssistantHost.executeAction("SkipSong", Bundle())
        // Both requests are sent before either is answered; the test only needs each one to get a
        // response.
        waitFor("both answers") { first.response != null && second.response != null }
    }
}

package com.samsung.android.mediacontroller.experiences.media.custom.tile

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.View
import android.widget.TextView
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.audio.AudioDeviceActivity
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity
import com.samsung.android.mediacontroller.ui.volume.VolumeControlActivity
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.phone.StandInPhone
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
class MediaControlTileProviderServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phone: StandInPhone
    private lateinit var provider: MediaSessionProvider
    /**
     * One service controller per test instance; create runs in setUp, after the phone and the
     * provider exist.
     */
    private val controller = Robolectric.buildService(MediaControlTileProviderService::class.java)
    private val tile get() = controller.get()
    /**
     * Grows with every forwarded start command, so each command gets a fresh start id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        DataLayerNetwork.reset()
        phone = StandInPhone(app, "phone-1", "Galaxy").join()
        phone.setApp("com.example.music", "Music")
        phone.setPlaylist(StandInPhone.Track("Song A", "Artist A", 200_000, null),
            StandInPhone.Track("Song B", "Artist B", 180_000, null))
        phone.setPlaying(true)
        provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        controller.create()
    }

    /**
     * localSession says whether the system UI reports the session as playing on the watch itself.
     * The tests use it to choose between the phone path and the watch path.
     */
    private fun systemSession(title: String, onWatch: Boolean) = provider.setSession(MediaSessionProvider.Session().apply {
        this.title = title; artist = "Artist A"; packageName = "com.example.music"; localSession = onWatch
        playingState = PlaybackState.STATE_PLAYING; supportsNext = true; supportsPrevious = true
    })


    /**
     * Null when the tile has no view for id 1, or when that view lacks the given id.
     */
    private fun <T : View> view(id: Int): T? = tile.getTileView(1)?.findViewById(id)

    private fun text(id: Int) = view<TextView>(id)?.text?.toString()

    /** Clicks a tile button as the user would and hands what it started on as Android would. */
    private fun click(id: Int): Intent {
        view<View>(id)!!.performClick()
        val service = shadowOf(app).nextStartedService
        // Robolectric only records a started service, so its intent is delivered here through
        // startCommand.
        if (service != null) controller.withIntent(service).startCommand(0, ++startId)
        // When no service was started, the click is expected to have started an activity.
        return service ?: shadowOf(app).nextStartedActivity
    }

    @Test
    fun showsPhoneTrackAndItsButtonsReachThePhone() {
        systemSession("Song A", onWatch = false)
        tile.g(1)
        // No title view is expected at this point.
        assertNull(view(R.id.title))
        tile.e(1)
        // The track arrives asynchronously, so the title is polled.
        waitFor("track") { text(R.id.title) == "Song A" }
        assertEquals("Artist A", text(R.id.artist))
        tile.g(1)
        assertEquals("Song A", text(R.id.title))

        click(R.id.btn_playpause)
        // Play/pause on a playing phone pauses it, which is checked on the phone's own flag.
        waitFor("paused") { !phone.isPlaying }
        click(R.id.btn_next)
        // Next is checked on the tile itself: the title must move on to the second track.
        waitFor("next shown") { text(R.id.title) == "Song B" }
        click(R.id.btn_prev)
        // Previous takes the phone back to the first track, index 0.
        waitFor("previous") { phone.trackIndex == 0 }

        val volume = click(R.id.btn_volume)
        assertEquals(VolumeControlActivity::class.java.name, volume.component?.className)
        // For a phone track, the volume screen is told to control the remote target.
        assertEquals(ControlTargetType.REMOTE, volume.getSerializableExtra("KEY_CONTROL_TARGET_TYPE"))
        assertEquals(SelectDeviceActivity::class.java.name, click(R.id.fl_tile_top_click_area).component?.className)
        tile.d(1)
    }

    @Test
    fun watchMediaOffersItsVolumeAndAudioOutput() {
        // A MediaSession token backs a controller whose package, metadata and state are set
        // through its shadow. The controller is then registered with the session manager, so the
        // watch has a playing player.
        val media = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(media).setPackageName("com.example.player")
        shadowOf(media).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Watch Song").build())
        shadowOf(media).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(media)
        // The system UI marks the same title as local to the watch.
        systemSession("Watch Song", onWatch = true)

        tile.e(1)
        waitFor("track") { text(R.id.title) == "Watch Song" }
        val volume = click(R.id.btn_volume)
        // Here volume targets the local side, and the audio output button leads to the audio
        // device screen.
        assertEquals(ControlTargetType.LOCAL, volume.getSerializableExtra("KEY_CONTROL_TARGET_TYPE"))
        assertEquals(AudioDeviceActivity::class.java.name, click(R.id.btn_audio_output).component?.className)
    }

    @Test
    fun phoneOutOfReachShowsNotConnectedAndPlayOnlyTells() {
        // The phone leaves the data layer before the tile starts, so it is never reachable.
        phone.leave()
        systemSession("Song A", onWatch = false)
        tile.e(1)
        waitFor("not connected") { text(R.id.title) == app.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB) }
        // Without a phone, the disabled volume button is the one shown.
        assertEquals(View.VISIBLE, view<View>(R.id.btn_volume_disable)!!.visibility)

        click(R.id.btn_playpause)
        // Play/pause only raises a toast asking the user to connect over Bluetooth and try again.
        assertEquals(app.getString(R.string.connect_using_bluetooth_then_try_again), ShadowToast.getTextOfLatestToast())
    }
}

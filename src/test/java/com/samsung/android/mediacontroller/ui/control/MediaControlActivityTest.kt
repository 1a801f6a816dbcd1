/*
 * Drives the now playing screen through its main cases: no phone reachable, a joined phone whose
 * track and controls it mirrors, stem buttons, ambient mode, the two-minute close of a paused
 * track, an empty watch, a phone with nothing to resume, and a hand-over from the system UI's
 * session. Most tests build a phone with phoneWith and open the screen through openNowPlaying.
 * They then act by clicks, key events or bezel steps, and wait on the title text or on the phone's
 * state. Some steps advance the main looper's clock to pass time-outs instead of waiting in real
 * time.
 */
package com.samsung.android.mediacontroller.ui.control

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.wear.activity.ConfirmationActivity
import com.google.android.gms.wearable.DataLayerNetwork
import com.google.android.wearable.compat.WearableActivityController
import com.google.android.wearable.input.WearableInputDevice
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.bezelStep
import com.samsung.android.mediacontroller.ui.phoneWith
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.sysui.MediaSessionProvider
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * Tests run in name order: the phone back end is a process-wide singleton, so the cases without a
 * phone come before the ones where it joins. The time-out manager's package runs on Robolectric's
 * clock, so its minutes can be skipped.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(instrumentedPackages = ["com.samsung.android.mediacontroller.control"])
class MediaControlActivityTest {

    /** Opens now playing the way the launcher and the device list do (MediaControlActivity.start). */
    private fun openNowPlaying(type: ControlTargetType): MediaControlActivity {
        // The caller's target type decides which device the screen follows; FROM_SELECT_DEVICE is
        // false, as for a direct open.
        val intent = Intent(RuntimeEnvironment.getApplication(), MediaControlActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("CONTROL_TARGET_TYPE", type)
            .putExtra("FROM_SELECT_DEVICE", false)
        return Robolectric.buildActivity(MediaControlActivity::class.java, intent).setup().get()
    }

    /**
     * Returns null when the view is missing, so conditions that compare the result are simply
     * false instead of throwing.
     */
    private fun MediaControlActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /** A press of a stem button, as the watch delivers it to the screen in front. */
    private fun MediaControlActivity.pressStem(keyCode: Int) {
        // The key goes down and then up, so a screen that acts on either half sees a whole press.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun a_phoneNotReachableShowsNotConnectedAndTapOpensConnectivityDialog() {
        // The data layer is only reset and no phone joins, so the remote target has nothing to
        // reach.
        DataLayerNetwork.reset()
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        val notConnected = activity.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB)
        waitFor("not connected") { activity.text(R.id.tv_title) == notConnected }

        activity.findViewById<View>(R.id.btn_play_pause).performClick()

        // The latest dialog Robolectric saw must be the connectivity prompt; the cast fails if it
        // is some other kind of dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.connect_using_bluetooth_then_try_again),
            shadowOf(dialog).message.toString())
    }

    @Test
    fun a_stemKeyWhileNotConnectedIsNoCrash() {
        // Stem buttons are registered before the screen opens; the test only checks that presses
        // made with no phone leave the title unchanged.
        WearableInputDevice.clearButtons()
        WearableInputDevice.setButton(KeyEvent.KEYCODE_STEM_1, 450f, 100f)
        WearableInputDevice.setButton(KeyEvent.KEYCODE_STEM_2, 450f, 300f)
        DataLayerNetwork.reset()
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        val notConnected = activity.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB)
        waitFor("not connected") { activity.text(R.id.tv_title) == notConnected }

        activity.pressStem(KeyEvent.KEYCODE_STEM_1)
        activity.pressStem(KeyEvent.KEYCODE_STEM_2)

        assertEquals(notConnected, activity.text(R.id.tv_title))
    }

    /** Under NATIVE graphics, as on a watch, no view has focus unless the app asks for it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun b_showsPhoneTrackAndSendsItsControls() {
        // The phone starts out playing, so the play/pause click below is expected to pause it.
        val phone = phoneWith("Song A", "Song B")
        phone.setPlaying(true)
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        waitFor("track") { activity.text(R.id.tv_title) == "Song A" }
        assertEquals("Band of Song A", activity.text(R.id.tv_subtitle))
        // The content description joins the app name set by phoneWith with the title.
        assertEquals("Music, Song A", activity.findViewById<TextView>(R.id.tv_title).contentDescription)
        assertEquals(R.drawable.ic_icon_phone,
            shadowOf(activity.findViewById<ImageView>(R.id.iv_device_icon).drawable).createdFromResId)
        // One bezel step must reach the phone as a volume change, which is read back from the
        // phone itself.
        activity.dispatchGenericMotionEvent(bezelStep(1f))
        waitFor("volume up on the phone") { phone.volume == 8 }

        activity.findViewById<View>(R.id.btn_play_pause).performClick()
        waitFor("pause on the phone") { !phone.isPlaying }
        // Upper right moves to the next track and upper left back to the previous one; each move
        // is checked through the title.
        activity.findViewById<View>(R.id.btn_upper_right).performClick()
        waitFor("next track") { activity.text(R.id.tv_title) == "Song B" }
        activity.findViewById<View>(R.id.btn_upper_left).performClick()
        waitFor("previous track") { activity.text(R.id.tv_title) == "Song A" }
    }

    @Test
    fun c_stemButtonsActByTheirHeight() {
        // Three buttons, top to bottom: previous, play/pause, next
        WearableInputDevice.clearButtons()
        // Sorted by height the order is STEM_2 at 100, STEM_3 at 225 and STEM_1 at 350. By the
        // comment above, that makes STEM_2 previous, STEM_3 play/pause and STEM_1 next, which is
        // what the presses below expect.
        WearableInputDevice.setButton(KeyEvent.KEYCODE_STEM_1, 450f, 350f)
        WearableInputDevice.setButton(KeyEvent.KEYCODE_STEM_2, 450f, 100f)
        WearableInputDevice.setButton(KeyEvent.KEYCODE_STEM_3, 450f, 225f)
        val phone = phoneWith("Song A", "Song B")
        phone.setPlaying(true)
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        waitFor("track") { activity.text(R.id.tv_title) == "Song A" }

        activity.pressStem(KeyEvent.KEYCODE_STEM_1)
        waitFor("next track") { activity.text(R.id.tv_title) == "Song B" }
        activity.pressStem(KeyEvent.KEYCODE_STEM_2)
        waitFor("previous track") { activity.text(R.id.tv_title) == "Song A" }
        activity.pressStem(KeyEvent.KEYCODE_STEM_3)
        waitFor("pause on the phone") { !phone.isPlaying }
    }

    @Test
    fun d_pausedTrackClosesAfterTwoMinutes() {
        // There is no setPlaying call, so the track stays paused, which is the case the two-minute
        // close applies to.
        phoneWith("Song A")
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        waitFor("track") { activity.text(R.id.tv_title) == "Song A" }
        // In ambient the watch refreshes the screen about once a minute; each refresh checks the
        // time-out
        val ambient = WearableActivityController.forActivity(activity)
        ambient.enterAmbient(Bundle())

        // At 61 s the paused time is still under two minutes, so this refresh must not finish the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        ambient.updateAmbient()
        assertFalse(activity.isFinishing)
        // Sixty more seconds bring the total to 121 s, past two minutes, so this refresh must
        // finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        ambient.updateAmbient()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun e_ambientBlacksOutArtAndRingUntilItEnds() {
        val phone = phoneWith("Song A")
        // An 8 by 8 bitmap sent as PNG gives the screen album art to show, and the set position
        // and playing state give the ring something to show.
        val art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        phone.setAlbumArt(ByteArrayOutputStream().also { art.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        phone.setPosition(50_000)
        phone.setPlaying(true)
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        val artView = activity.findViewById<ImageView>(R.id.iv_album_art)
        val ring = activity.findViewById<View>(R.id.progress_ring)
        waitFor("album art") { artView.visibility == View.VISIBLE && ring.visibility == View.VISIBLE }
        // The normal background is kept so it can be compared once ambient ends.
        val background = activity.window.decorView.background

        val ambient = WearableActivityController.forActivity(activity)
        ambient.enterAmbient(Bundle())
        shadowOf(Looper.getMainLooper()).idle()
        // In ambient the window background is a plain black ColorDrawable, and both the art and
        // the ring are GONE rather than INVISIBLE.
        assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
        assertEquals(listOf(View.GONE, View.GONE), listOf(artView.visibility, ring.visibility))

        ambient.exitAmbient()
        shadowOf(Looper.getMainLooper()).idle()
        // Leaving ambient must restore the very same background object and show the art and the
        // ring again.
        assertEquals(background, activity.window.decorView.background)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(artView.visibility, ring.visibility))
    }

    @Test
    fun f_watchWithNothingToPlaySaysSoOnPlay() {
        // LOCAL targets the watch itself, which has no media here, so the title reads no
        // information and the device icon is the watch's.
        val activity = openNowPlaying(ControlTargetType.LOCAL)
        val noInformation = activity.getString(R.string.no_information)
        waitFor("no information") { activity.text(R.id.tv_title) == noInformation }
        assertEquals(R.drawable.ic_icon_watch,
            shadowOf(activity.findViewById<ImageView>(R.id.iv_device_icon).drawable).createdFromResId)

        activity.findViewById<View>(R.id.btn_play_pause).performClick()
        // The watch gives a media app 9 s to start playing before it says there is nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Ten simulated seconds pass the 9 s grace, so the screen has started the notice by now;
        // its intent is taken from the application's started activities.
        val notice = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

        // The notice intent is used to build a ConfirmationActivity, so the message it would show
        // can be read.
        val confirmation = Robolectric.buildActivity(ConfirmationActivity::class.java, notice).setup().get()
        assertEquals(activity.getString(R.string.nothing_to_play_start_media_in_an_app_first),
            confirmation.findViewById<TextView>(R.id.wearable_support_confirmation_overlay_message).text.toString())
    }

    @Test
    fun g_phoneWithNothingToResumeSaysTryOnThePhone() {
        // With no tracks and an empty app name and package, the phone has nothing to resume, and
        // the title falls back to resume playback.
        val phone = phoneWith()
        phone.setApp("", "")
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        val resume = activity.getString(R.string.WDS_MEDI_OPT_RESUME_PLAYBACK_ABB)
        waitFor("resume playback") { activity.text(R.id.tv_title) == resume }

        val playPause = activity.findViewById<View>(R.id.btn_play_pause)
        playPause.performClick()
        // The phone's answer arrives as a toast, which is waited for before its text is checked.
        waitFor("the phone's answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.can_not_play_try_on_your_phone), ShadowToast.getTextOfLatestToast())
        // The last remote_control message the phone received must carry key code "126", as a
        // string, in its data object.
        assertEquals("126", phone.getReceived("remote_control").last().getAsJsonObject("data").get("keyCode").asString)
        // Play/pause must end up enabled again after the phone's answer.
        waitFor("play/pause back") { playPause.isEnabled }
    }

    @Test
    fun h_phoneChosenByTheSystemUiIsLetGoWhenTheWatchIsAskedFor() {
        val phone = phoneWith("Song A")
        phone.setPlaying(true)
        // The provider's session reports the phone's title as playing, and the screen opens on the
        // WCS target.
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply { title = "Song A"; playingState = PlaybackState.STATE_PLAYING })
        val intent = Intent(RuntimeEnvironment.getApplication(), MediaControlActivity::class.java)
        // A copy of the base intent is used here, so the WCS extra stays off the intent that is
        // reused below.
        val controller = Robolectric.buildActivity(MediaControlActivity::class.java,
            Intent(intent).putExtra("CONTROL_TARGET_TYPE", ControlTargetType.WCS)).setup()
        waitFor("phone track") { controller.get().text(R.id.tv_title) == "Song A" }

        // A new intent asking for LOCAL reaches the same running screen, which must then set the
        // phone's watchState to off.
        controller.newIntent(intent.putExtra("CONTROL_TARGET_TYPE", ControlTargetType.LOCAL))
        waitFor("the phone let go") { phone.watchState == "off" }
    }
}

package com.samsung.android.mediacontroller.ui.control

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.wearable.DataLayerNetwork
import com.google.android.wearable.input.WearableInputDevice
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.bezelStep
import com.samsung.android.mediacontroller.ui.phoneWith
import com.samsung.android.mediacontroller.ui.waitFor
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Tests run in name order: the phone back end is a process-wide singleton, so the case without a
 * phone comes before the ones where it joins.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MediaControlActivityTest {

    /** Opens now playing the way the launcher and the device list do (MediaControlActivity.start). */
    private fun openNowPlaying(type: ControlTargetType): MediaControlActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MediaControlActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("CONTROL_TARGET_TYPE", type)
            .putExtra("FROM_SELECT_DEVICE", false)
        return Robolectric.buildActivity(MediaControlActivity::class.java, intent).setup().get()
    }

    private fun MediaControlActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /** A press of a stem button, as the watch delivers it to the screen in front. */
    private fun MediaControlActivity.pressStem(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun a_phoneNotReachableShowsNotConnectedAndTapOpensConnectivityDialog() {
        DataLayerNetwork.reset()
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        val notConnected = activity.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB)
        waitFor("not connected") { activity.text(R.id.tv_title) == notConnected }

        activity.findViewById<View>(R.id.btn_play_pause).performClick()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.connect_using_bluetooth_then_try_again),
            shadowOf(dialog).message.toString())
    }

    @Test
    fun a_stemKeyWhileNotConnectedIsNoCrash() {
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

    @Test
    fun b_showsPhoneTrackAndSendsItsControls() {
        val phone = phoneWith("Song A", "Song B")
        phone.setPlaying(true)
        val activity = openNowPlaying(ControlTargetType.REMOTE)
        waitFor("track") { activity.text(R.id.tv_title) == "Song A" }
        assertEquals("Band of Song A", activity.text(R.id.tv_subtitle))
        assertEquals("Music, Song A", activity.findViewById<TextView>(R.id.tv_title).contentDescription)
        assertEquals(R.drawable.ic_icon_phone,
            shadowOf(activity.findViewById<ImageView>(R.id.iv_device_icon).drawable).createdFromResId)

        activity.findViewById<View>(R.id.btn_play_pause).performClick()
        waitFor("pause on the phone") { !phone.isPlaying }
        activity.findViewById<View>(R.id.btn_upper_right).performClick()
        waitFor("next track") { activity.text(R.id.tv_title) == "Song B" }
        activity.findViewById<View>(R.id.btn_upper_left).performClick()
        waitFor("previous track") { activity.text(R.id.tv_title) == "Song A" }
        activity.dispatchGenericMotionEvent(bezelStep(1f))
        waitFor("volume up on the phone") { phone.volume == 8 }
    }

    @Test
    fun c_stemButtonsActByTheirHeight() {
        // Three buttons, top to bottom: previous, play/pause, next
        WearableInputDevice.clearButtons()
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
}

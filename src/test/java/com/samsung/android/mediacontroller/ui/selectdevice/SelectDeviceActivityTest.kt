/*
 * Checks the device list screen with a joined phone that plays one track. Opened by the
 * select-device action, it lists watch and phone cards, lets the phone's play status icon pause
 * it, and opens now playing for the card that is tapped. Opened from the app tray with one playing
 * device, it opens now playing by itself. Cards are found by matching their device name text
 * against a string resource, and in ambient the phone card's position ring goes invisible.
 */
package com.samsung.android.mediacontroller.ui.selectdevice

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.wearable.compat.WearableActivityController
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.control.MediaControlActivity
import com.samsung.android.mediacontroller.ui.phoneWith
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectDeviceActivityTest {

    @Test
    fun listsWatchAndPhoneAndControlsThePickedCard() {
        val phone = phoneWith("Song A")
        phone.setPlaying(true)
        val intent = Intent("com.samsung.android.wearable.action.MEDIA_CONTROL_SELECT_DEVICE")
            .setClass(RuntimeEnvironment.getApplication(), SelectDeviceActivity::class.java)
        val activity = Robolectric.buildActivity(SelectDeviceActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.select_device_recycler_view)
        // Picks the child whose device name equals the given string resource, or null if no bound
        // child matches.
        fun card(device: Int) = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_device_name)?.text == activity.getString(device) }
        fun description(device: Int) = card(device)?.findViewById<TextView>(R.id.tv_description)?.text?.toString()

        // The phone card's description becomes its track title, while the watch, with nothing
        // playing, shows no information.
        waitFor("phone card") { description(R.string.sr_phone_text) == "Song A" }
        assertEquals(activity.getString(R.string.no_information), description(R.string.sr_watch_text))
        // Opened by another app's action, the list stays up even though one device plays
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // The status icon on the card acts on the phone directly and pauses it.
        card(R.string.sr_phone_text)!!.findViewById<View>(R.id.iv_playing_status).performClick()
        waitFor("pause on the phone") { !phone.isPlaying }
        card(R.string.sr_phone_text)!!.performClick()

        // nextStartedActivity takes the intent off Robolectric's queue, unlike
        // peekNextStartedActivity above, which only looks at it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MediaControlActivity::class.java.name, next.component?.className)
        // The phone card leads to now playing with the REMOTE target.
        assertEquals(ControlTargetType.REMOTE, next.getSerializableExtra("CONTROL_TARGET_TYPE"))
    }

    @Test
    fun fromTheAppTrayTheOnePlayingDeviceOpensByItself() {
        phoneWith("Song A").setPlaying(true)
        // MAIN with CATEGORY_LAUNCHER is the app tray's intent; with only the phone playing, the
        // screen starts now playing without a tap.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SelectDeviceActivity::class.java)
        val activity = Robolectric.buildActivity(SelectDeviceActivity::class.java, intent).setup().get()

        // peek is used inside the wait so the intent stays queued for the read below.
        waitFor("controls opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MediaControlActivity::class.java.name, next.component?.className)
        assertEquals(ControlTargetType.REMOTE, next.getSerializableExtra("CONTROL_TARGET_TYPE"))
    }

    @Test
    fun inAmbientCardsDropTheirPositionRing() {
        val phone = phoneWith("Song A")
        // A nonzero position and a playing state give the card a position ring to show.
        phone.setPosition(50_000)
        phone.setPlaying(true)
        val intent = Intent("com.samsung.android.wearable.action.MEDIA_CONTROL_SELECT_DEVICE")
            .setClass(RuntimeEnvironment.getApplication(), SelectDeviceActivity::class.java)
        val activity = Robolectric.buildActivity(SelectDeviceActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.select_device_recycler_view)
        // Finds the phone card and returns the visibility of its sesl_circular_slider, or null
        // when the card or the view is absent.
        fun ring() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_device_name)?.text == activity.getString(R.string.sr_phone_text) }
            ?.findViewById<View>(R.id.sesl_circular_slider)?.visibility
        waitFor("phone's position ring") { ring() == View.VISIBLE }

        val ambient = WearableActivityController.forActivity(activity)
        ambient.enterAmbient(Bundle())
        shadowOf(Looper.getMainLooper()).idle()
        // Ambient hides the ring as INVISIBLE, not GONE, and leaving ambient shows it again.
        assertEquals(View.INVISIBLE, ring())
        ambient.exitAmbient()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, ring())
    }
}

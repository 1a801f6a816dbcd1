/*
 * Checks the volume screen for the phone, opened as the tile opens it, and for a system UI
 * session, and also checks the circular seek bar on its own. For the phone, bezel steps and the
 * volume icon change the phone's volume, and the screen closes by itself when left alone. For a
 * system UI session, a volume between 0 and 1 is shown as a percent and follows the provider's
 * updates.
 */
package com.samsung.android.mediacontroller.ui.volume

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.seekbar.widget.SeslwCircularSeekBar
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.bezelStep
import com.samsung.android.mediacontroller.ui.phoneWith
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.sysui.MediaSessionProvider
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VolumeControlActivityTest {

    @Test
    fun tileOpensPhoneVolumeThatSetsMutesAndCloses() {
        val phone = phoneWith("Song A")
        phone.setVolume(7, 15)
        // The tile's volume button intent
        val intent = Intent(RuntimeEnvironment.getApplication(), VolumeControlActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            .putExtra("KEY_CONTROL_TARGET_TYPE", ControlTargetType.REMOTE)
            .putExtra("KEY_LAUNCH_BY_WIDGET", true)
            .putExtra("KEY_EVENT_VALUE", "Phone")
        val activity = Robolectric.buildActivity(VolumeControlActivity::class.java, intent).setup().get()
        val seekBar = activity.findViewById<SeslwCircularSeekBar>(R.id.sesl_circular_slider)
        // The seek bar's progress takes the phone's volume value as it is, so 7 on the phone shows
        // as 7.
        waitFor("phone volume shown") { seekBar.progress == 7 }

        // One step with scroll -1 must move the phone from 7 to 8.
        activity.dispatchGenericMotionEvent(bezelStep(-1f))
        waitFor("volume set on the phone") { phone.volume == 8 }
        // Tapping the volume icon mutes: the phone goes to 0 and the ring follows.
        activity.findViewById<View>(R.id.volume_icon).performClick()
        waitFor("phone muted") { phone.volume == 0 && seekBar.progress == 0 }
        // Left alone, the screen closes 2.8 s after the last touch or change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun systemUiVolumeShowsAsPercentAndFollowsItsChanges() {
        val provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        // The volume here is a fraction, so 0.37 must show as progress 37 on a ring whose max is
        // 100.
        val session = MediaSessionProvider.Session().apply { packageName = "com.example.player"; title = "Song"; volume = 0.37f }
        provider.setSession(session)
        val intent = Intent(RuntimeEnvironment.getApplication(), VolumeControlActivity::class.java)
            .putExtra("KEY_CONTROL_TARGET_TYPE", ControlTargetType.WCS)
        val activity = Robolectric.buildActivity(VolumeControlActivity::class.java, intent).setup().get()
        val seekBar = activity.findViewById<SeslwCircularSeekBar>(R.id.sesl_circular_slider)
        waitFor("volume shown") { seekBar.progress == 37 }
        assertEquals(100, seekBar.max)

        // Setting the same session again with 0.5 must move the ring to 50 without reopening the
        // screen.
        provider.setSession(session.apply { volume = 0.5f })
        waitFor("new volume shown") { seekBar.progress == 50 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ringBuiltInCodeTakesAWarningPointAndComesBackFromDisabled() {
        val app = RuntimeEnvironment.getApplication()
        // The seek bar is built straight from the application, with no activity, so its own
        // colours can be checked.
        val seekBar = SeslwCircularSeekBar(app)
        seekBar.setOverlapPointForDualColor(5)
        assertEquals(app.getColor(R.color.seslw_seekbar_color), seekBar.progressColor)

        // Disabling it and enabling it again must leave the arc fully opaque, at alpha 255.
        seekBar.isEnabled = false
        seekBar.isEnabled = true
        assertEquals(255, Color.alpha(seekBar.arcColor))
    }
}

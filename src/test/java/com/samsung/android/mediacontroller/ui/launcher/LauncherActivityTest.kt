/*
 * Checks where the launcher sends the user by reading the intent it passes to the next activity.
 * launch() opens the launcher with the gateway action and a complication flag, lets it settle and
 * returns that intent. systemUiReports puts a session into the system UI's provider beforehand.
 * Without a session, a complication opens the device list and an automatic launch opens phone now
 * playing; with a session, now playing opens either way. The last two tests feed the launcher's
 * intent into MediaControlActivity to check what that screen shows first.
 */
package com.samsung.android.mediacontroller.ui.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.common.ControlTargetType
import com.samsung.android.mediacontroller.ui.control.MediaControlActivity
import com.samsung.android.mediacontroller.ui.phoneWith
import com.samsung.android.mediacontroller.ui.selectdevice.SelectDeviceActivity
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.sysui.MediaSessionProvider
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private fun launch(fromComplication: Boolean): Intent {
        val intent = Intent("com.google.android.wearable.action.MEDIA_CONTROLS_GATEWAY")
            .putExtra("launch_by_complication", fromComplication)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()

        // The main looper runs 300 ms of simulated time, then a real 300 ms sleep gives work on
        // other threads time to post back, and the last idle runs whatever was posted.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        return shadowOf(activity).nextStartedActivity
    }

    /** The system UI's provider reports the phone's track in com.example.music ("Music"). */
    private fun systemUiReports(title: String, artist: String) {
        // Installs the provider with a single session whose app is com.example.music, named Music.
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply {
                packageName = "com.example.music"
                appName = "Music"
                this.title = title
                this.artist = artist
            })
    }

    @Test
    fun complicationLaunchWithoutSessionOpensDeviceList() {
        // No session is set, so only the launch source decides where the launcher goes.
        val next = launch(fromComplication = true)
        assertEquals(SelectDeviceActivity::class.java.name, next.component?.className)
    }

    @Test
    fun autoLaunchWithoutSessionOpensPhoneNowPlaying() {
        val next = launch(fromComplication = false)
        assertEquals(MediaControlActivity::class.java.name, next.component?.className)
        assertEquals(ControlTargetType.REMOTE, next.getSerializableExtra("CONTROL_TARGET_TYPE"))
    }

    @Test
    fun phoneSessionInWcsOpensNowPlaying() {
        systemUiReports("Song A", "Band A")

        val next = launch(fromComplication = true)
        assertEquals(MediaControlActivity::class.java.name, next.component?.className)
        assertEquals(ControlTargetType.REMOTE, next.getSerializableExtra("CONTROL_TARGET_TYPE"))
    }

    @Test
    fun phoneOutOfReachWithItsTrackInWcsShowsTheTrack() {
        // The phone has the track but is out of reach, while the provider reports the same track.
        phoneWith("So What").setReachable(false)
        systemUiReports("So What", "Band of So What")

        // The screen shows what the system UI reported until the phone is found out of reach
        val nowPlaying = Robolectric.buildActivity(MediaControlActivity::class.java, launch(fromComplication = false)).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        val title = nowPlaying.findViewById<TextView>(R.id.tv_title)
        assertEquals("So What", title.text.toString())
        // The content description joins the provider's app name with the title.
        assertEquals("Music, So What", title.contentDescription)
    }

    @Test
    fun phoneTrackFirstReportedByWcsShowsThePhoneAppsIcon() {
        // A 48 by 48 orange PNG gives the phone app an icon for the screen to show.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 140, 0)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        phoneWith("So What").apply { setAppIcon(png); setPlaying(true) }
        systemUiReports("So What", "Band of So What")

        val nowPlaying = Robolectric.buildActivity(MediaControlActivity::class.java, launch(fromComplication = false)).setup().get()
        val icon = nowPlaying.findViewById<ImageView>(R.id.iv_app_icon)
        // The icon view must become visible and hold a drawable once the phone's icon arrives.
        waitFor("the phone app's icon") { icon.visibility == View.VISIBLE }
        assertNotNull(icon.drawable)
    }
}

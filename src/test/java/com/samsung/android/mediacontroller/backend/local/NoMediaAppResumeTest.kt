/*
 * Covers a device with no media app. Resume fails into a confirmation screen, and the default
 * music app resolved by the package manager becomes the shown app.
 */
package com.samsung.android.mediacontroller.backend.local

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.wear.activity.ConfirmationActivity
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoMediaAppResumeTest {

    @Test
    fun resumeWithNoMediaAppEndsInNothingToPlayConfirmation() {
        // No media app is installed, so resume has nothing it can press play on.
        val local = LocalMediaController.getInstance()
        idleUntil { local.isReady }
        var failed = false
        local.backend.sendResume { failed = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(true, failed)

        // The failure starts ConfirmationActivity with the message as its extra.
        val shown = shadowOf(app).nextStartedActivity
        assertEquals("Nothing to play. Start media in an app first.", shown.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE))
        // Building the activity from that intent checks that it can be created and set up.
        Robolectric.buildActivity(ConfirmationActivity::class.java, shown).setup()
    }

    @Test
    fun withNoMediaAppTheDefaultMusicAppIsTheWatchsApp() {
        // As on a watch, the resolved default music activity names no resolvePackageName.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.music"; name = "Player" } })
        // The controller is built directly, so it starts after the resolve info is registered.
        val local = LocalMediaController(app)
        idleUntil { local.isReady && local.currentStatus?.appInfo != null }
        assertEquals("com.example.music", local.currentStatus.appInfo.appPackageName)
    }
}

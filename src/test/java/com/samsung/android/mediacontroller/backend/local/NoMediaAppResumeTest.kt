package com.samsung.android.mediacontroller.backend.local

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
        val local = LocalMediaController.getInstance()
        idleUntil { local.isReady }
        var failed = false
        local.backend.runOnMain { failed = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(true, failed)

        val shown = shadowOf(app).nextStartedActivity
        assertEquals("Nothing to play. Start media in an app first.", shown.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE))
        Robolectric.buildActivity(ConfirmationActivity::class.java, shown).setup()
    }
}

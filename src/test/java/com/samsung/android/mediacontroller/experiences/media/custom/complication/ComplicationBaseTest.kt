/*
 * Checks that a complication update with no known session blocks until the system UI's content
 * provider answers. Each of two rounds runs the update on its own thread, as a binder call would
 * arrive, while the test holds the provider's monitor. The thread must still be alive after half a
 * second, and must finish once the monitor is released.
 */
package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHost
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
class ComplicationBaseTest {

    /** With no session known, every update asks the system's provider and waits for that answer. */
    @Test
    fun everyUpdateWaitsForItsData() {
        val provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        val host = ComplicationHost(Robolectric.buildService(MediaComplicationProviderService::class.java).create().get())
        // Two rounds, so the second update is checked under the same held provider as the first.
        repeat(2) {
            val binder = Thread { host.update(1, ComplicationData.TYPE_LONG_TEXT) }
            synchronized(provider) {
                // The provider cannot answer while it is held, so the update has no data to wait for.
                binder.start()
                // join(500) returns after at most 500 ms, so a thread that is still alive means
                // the update is still waiting.
                binder.join(500)
                assertTrue("update $it returned before its data was sent", binder.isAlive)
            }
            // Leaving the synchronized block frees the provider, after which the update must
            // complete.
            waitFor("update $it") { !binder.isAlive }
        }
    }
}

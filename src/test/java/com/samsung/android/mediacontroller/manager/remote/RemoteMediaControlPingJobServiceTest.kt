/*
 * Checks the ping job that keeps the phone sending while the watch screen is in ambient. Pausing
 * the back end schedules job 100000001 with an interval of 930 000 ms, fifteen and a half minutes,
 * on RemoteMediaControlPingJobService. Running the job once makes the phone see the watch state
 * aod, and resuming cancels the job and sets the state back to on.
 */
package com.samsung.android.mediacontroller.manager.remote

import com.samsung.android.mediacontroller.waitFor
import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Its own class: the job goes to the job scheduler of the first application.
@RunWith(RobolectricTestRunner::class)
class RemoteMediaControlPingJobServiceTest {
    @Test
    fun inAmbientThePingJobKeepsThePhoneSending() {
        val phone = playingPhone()
        startAndShowTrack()
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
        remote.pause() // the screen enters ambient
        // The job must exist right after pause; otherwise the !! throws and the test fails.
        val job = scheduler.getPendingJob(100000001)!!
        assertEquals(930_000L, job.intervalMillis)
        assertEquals(RemoteMediaControlPingJobService::class.java.name, job.service.className)
        // The scheduler does not run the job here, so onStartJob is called directly, with no
        // parameters.
        Robolectric.buildService(RemoteMediaControlPingJobService::class.java).create().get().onStartJob(null)
        waitFor("the ambient request") { phone.watchState == "aod" }
        remote.resume() // the screen leaves ambient
        // Resume removes the pending job.
        assertNull(scheduler.getPendingJob(100000001))
        waitFor("the normal request") { phone.watchState == "on" }
    }
}

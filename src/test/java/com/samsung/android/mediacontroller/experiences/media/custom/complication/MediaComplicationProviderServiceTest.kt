package com.samsung.android.mediacontroller.experiences.media.custom.complication

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Looper
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHost
import android.support.wearable.complications.ProviderUpdateRequester
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.experiences.media.custom.complication.db.ComplicationDb
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager
import com.samsung.android.mediacontroller.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import standin.sysui.MediaSessionProvider

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaComplicationProviderServiceTest.WorkKeepingJobScheduler::class])
class MediaComplicationProviderServiceTest {
    /** The system's job scheduler as far as JobIntentService needs it: it keeps the work it is given. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        /**
         * Records the work item before passing it on, so the normal queueing still happens and the
         * item stays available to runEnqueuedWork.
         */
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            enqueued += work
            return super.enqueue(job, work)
        }
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by all tests. Items are taken from the front,
         * which means work runs in the order it was enqueued.
         */
        val enqueued = mutableListOf<JobWorkItem>()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var provider: MediaSessionProvider
    private lateinit var host: ComplicationHost

    @Before
    fun setUp() {
        // Set up first, so play can give it a session before the service is created and wrapped by
        // the host.
        provider = Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
        play("Song A", PlaybackState.STATE_PLAYING)
        host = ComplicationHost(Robolectric.buildService(MediaComplicationProviderService::class.java).create().get())
    }

    private fun play(title: String, state: Int) {
        provider.setSession(MediaSessionProvider.Session().apply {
            this.title = title; artist = "Artist"; packageName = "com.example.music"; playingState = state
        })
        // Runs the main looper, so work posted because of the session change is done before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle()
    }


    /** The watch face asks for the data from a binder thread. */
    private fun update(id: Int, type: Int): ComplicationData {
        // host.update blocks until the data is ready. It therefore runs on its own thread while
        // the test polls for that thread to end, and the result is then read from the host's
        // manager by id.
        val binder = Thread { host.update(id, type) }
        binder.start()
        waitFor("update") { !binder.isAlive }
        return host.manager.getComplicationData(id)
    }

    /** The job scheduler runs the enqueued work on the service's worker thread. */
    private fun runEnqueuedWork() {
        val service = Robolectric.buildService(ComplicationIntentService::class.java).create().get()
        // onHandleWork is protected, so it is reached by reflection and made accessible.
        val handle = ComplicationIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        // Takes the oldest enqueued item and hands its intent to onHandleWork on this worker
        // thread.
        val worker = Thread { enqueued.removeAt(0).intent.let { handle.invoke(service, it) } }
        worker.start()
        waitFor("work") { !worker.isAlive }
    }

    @Test
    fun showsTitleAndItsTapPlaysOrPauses() {
        val data = update(7, ComplicationData.TYPE_LONG_TEXT)
        assertEquals("Song A", data.longText.text)
        // A playing track shows the pause icon, which is the action its tap will take.
        assertEquals(R.drawable.ic_round_pause_24dp, data.icon.resId)

        // Sending the tap's PendingIntent and idling lets the work reach the scheduler before it
        // is replayed.
        data.tapAction.send()
        shadowOf(Looper.getMainLooper()).idle()
        runEnqueuedWork()
        waitFor("paused") { provider.session.playingState == PlaybackState.STATE_PAUSED }
        // The system UI's change broadcast reaches the app before the watch face asks again.
        waitFor("the change told") { WcsMediaSessionManager.getInstance().mediaSessionInfo?.sessionData?.isPlaying == false }

        val paused = update(7, ComplicationData.TYPE_LONG_TEXT)
        // After the pause the icon offers play, and the next tap must bring the provider back to
        // playing.
        assertEquals(R.drawable.ic_round_play_arrow_24dp, paused.icon.resId)
        paused.tapAction.send()
        shadowOf(Looper.getMainLooper()).idle()
        runEnqueuedWork()
        waitFor("playing") { provider.session.playingState == PlaybackState.STATE_PLAYING }
    }

    @Test
    fun withoutTrackShowsNoTracksAndOpensGateway() {
        // A null session means there is no track at all.
        provider.setSession(null)
        shadowOf(Looper.getMainLooper()).idle()
        val data = update(3, ComplicationData.TYPE_LONG_TEXT)
        assertEquals(app.getString(R.string.item_no_tracks), data.longText.text)

        data.tapAction.send()
        val opened = shadowOf(app).nextStartedActivity
        // With no track, the tap opens the media controls gateway activity, flagged as launched by
        // a complication.
        assertEquals("com.google.android.wearable.action.MEDIA_CONTROLS_GATEWAY", opened.action)
        assertTrue(opened.getBooleanExtra("launch_by_complication", false))
    }

    @Test
    fun activatedComplicationIsStoredSubscribesAndIsRefreshedOnPush() {
        // Counts from the current value, since setup may already have subscribed.
        val before = provider.subscribeCount
        host.activate(5, ComplicationData.TYPE_LONG_TEXT)
        waitFor("subscribed") { provider.subscribeCount > before }
        // Activation stores the id, so the database holds exactly id 5.
        assertEquals(listOf(5), ComplicationDb.getDatabase(app).complicationDao().getAll().map { it.id })

        play("Song B", PlaybackState.STATE_PLAYING)
        val component = ComponentName(app, MediaComplicationProviderService::class.java)
        // A new track from the provider must lead to an update request for the stored id 5 on this
        // provider's component.
        waitFor("update requested") { ProviderUpdateRequester.getRequestedIds(component).contains(5) }
    }
}

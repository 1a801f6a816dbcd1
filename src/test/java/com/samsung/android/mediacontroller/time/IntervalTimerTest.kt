/*
 * Checks that an IntervalTimer tied to a screen's lifecycle keeps ticking on Robolectric's main
 * looper after that screen pauses and resumes while the timer runs.
 */
package com.samsung.android.mediacontroller.time

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntervalTimerTest {

    @Test
    fun runningTimerTicksAgainWhenItsScreenResumes() {
        // A bare owner whose registry the test moves by hand; it is RESUMED before the timer is
        // built, so start() happens on a resumed screen.
        val screen = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
        screen.lifecycle.currentState = Lifecycle.State.RESUMED
        var ticks = 0
        IntervalTimer(100, screen.lifecycle).apply { addOnTickListener { ticks++ }; start() }
        screen.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        screen.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The count is cleared after the resume, so only ticks delivered after it can make it
        // positive.
        ticks = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ticks > 0)
    }
}

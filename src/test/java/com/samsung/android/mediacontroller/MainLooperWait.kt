/*
 * Gives tests a bounded wait on the main looper: 500 steps of 50 ms is 25 s of looper clock, after
 * which it throws an AssertionError naming the wait.
 */
package com.samsung.android.mediacontroller

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, moving its clock on 50 ms a step, until cond holds; work on other threads
 * gets real time between the steps.
 */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/*
 * Wraps an Android CountDownTimer that calls tick listeners every intervalMillis until
 * durationMillis runs out (two days by default), then calls finish listeners. Two flags drive it:
 * ticking means the countdown is running now, and resumeRequested means start() was called and
 * stop() has not been called since. Changing either period cancels the CountDownTimer and builds a
 * new one, because its timing is fixed when it is constructed. With a Lifecycle, a pause cancels
 * the countdown but keeps resumeRequested, so the next resume restarts it from the full duration,
 * and destroy drops all listeners and stops.
 */
package com.samsung.android.mediacontroller.time

import android.os.CountDownTimer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.TimeUnit

class IntervalTimer(intervalMillis: Long) {
    var intervalMillis = intervalMillis
        set(interval) {
            // Setting the same interval returns early, so the running countdown is not reset.
            if (field == interval) return
            field = interval

            if (ticking) {
                cancelTimer()
            }

            recreateTimer()

            // The restart depends on resumeRequested, not ticking, so the new timer starts
            // whenever start() is in effect.
            if (resumeRequested) {
                countDownTimer!!.start()
            }
        }

    /**
     * Unlike the interval setter, this one has no equality check and restarts only if the timer
     * was ticking.
     */
    var durationMillis = TimeUnit.DAYS.toMillis(2)
        set(value) {
            field = value
            if (ticking) {
                cancelTimer()
            }
            recreateTimer()
            if (ticking) {
                countDownTimer!!.start()
            }
        }
    private val tickCallbacks by lazy { ArrayList<() -> Unit>() }
    private val finishCallbacks by lazy { ArrayList<() -> Unit>() }

    private var countDownTimer: CountDownTimer? = null
    private var ticking = false
    private var resumeRequested = false

    /**
     * A null lifecycle adds no observer; the timer then runs only through explicit start() and
     * stop() calls.
     */
    constructor(intervalMillis: Long, lifecycle: Lifecycle?) : this(intervalMillis) {
        lifecycle?.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        if (resumeRequested) {
                            start()
                        }
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        // Only ticking is cleared, so the next ON_RESUME sees resumeRequested and
                        // calls start() again.
                        ticking = false
                        cancelTimer()
                    }
                    Lifecycle.Event.ON_DESTROY -> {
                        finishCallbacks.clear()
                        tickCallbacks.clear()
                        stop()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Runs right after the primary constructor's property initializers, so countDownTimer is
     * non-null before any !! use in start(), stop() or the setters.
     */
    init {
        recreateTimer()
    }

    fun addOnFinishListener(listener: () -> Unit) {
        finishCallbacks += listener
    }

    fun addOnTickListener(listener: () -> Unit) {
        tickCallbacks += listener
    }

    fun start() {
        // A repeated start() while running is ignored rather than resetting the countdown.
        if (ticking) {
            return
        }
        ticking = true
        resumeRequested = true
        countDownTimer!!.start()
    }

    fun stop() {
        ticking = false
        resumeRequested = false
        countDownTimer!!.cancel()
    }

    private fun recreateTimer() {
        countDownTimer = object : CountDownTimer(durationMillis, intervalMillis) {
            override fun onFinish() {
                // Finish listeners fire only for a started, unstopped timer; clearing ticking
                // afterwards lets start() run again.
                if (resumeRequested && ticking) {
                    finishCallbacks.forEach {
                        it.invoke()
                    }
                }
                ticking = false
            }

            override fun onTick(millisUntilFinished: Long) {
                // Ticks that arrive after a pause has cleared ticking reach no listener.
                if (ticking) {
                    tickCallbacks.forEach {
                        it.invoke()
                    }
                }
            }
        }
    }

    private fun cancelTimer() {
        try {
            countDownTimer?.cancel()
        } catch (e: Exception) {
        }
    }
}

/*
 * Puts every lifecycle and ambient callback through one gate. A callback runs its handle method at
 * once when dispatch is on and nothing is waiting; otherwise it joins a FIFO queue.
 * setDispatchEnabled(true) starts a drain that handles one queued event per main-looper message
 * through dispatchPending and processNextEvent, so a subclass can hold events back while it gets
 * ready and receive them later in order. The framework callbacks are final, so subclasses react
 * only through the handle methods.
 */
package com.samsung.android.mediacontroller.base.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.samsung.android.mediacontroller.base.AmbientActivity
import com.samsung.android.mediacontroller.logging.Logger

import java.util.ArrayDeque

/**
 * Sends lifecycle and ambient events to the handle methods in arrival order. While dispatch is
 * disabled, or earlier events are still queued, new events wait in pendingEvents.
 */
abstract class AmbientEventActivity : AmbientActivity() {

    /**
     * Bound to the main looper, so the drain chain always continues on the main thread; it is
     * created on first use.
     */
    protected val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private val pendingEvents: ArrayDeque<LifecycleEvent> = ArrayDeque()
    /**
     * Starts true, so events run at once until a subclass turns dispatch off.
     */
    private var dispatchEnabled = true

    abstract val logger: Logger?

    private enum class LifecycleEvent {
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY,
        ON_ENTER_AMBIENT,
        ON_EXIT_AMBIENT
    }

    // Handles one queued event and schedules the next one on the main thread
    private fun processNextEvent() {
        // Handles one event per main-looper message; the chain stops once the queue is empty or
        // dispatch is disabled.
        if (!dispatchEnabled || pendingEvents.isEmpty()) return

        // pollFirst takes the oldest event, the one that arrived first.
        val event = pendingEvents.pollFirst()
        if (event != null) {
            when (event) {
                LifecycleEvent.ON_START -> handleStart()
                LifecycleEvent.ON_RESUME -> handleResume()
                LifecycleEvent.ON_PAUSE -> handlePause()
                LifecycleEvent.ON_STOP -> handleStop()
                LifecycleEvent.ON_DESTROY -> handleDestroy()
                LifecycleEvent.ON_ENTER_AMBIENT -> handleEnterAmbient()
                LifecycleEvent.ON_EXIT_AMBIENT -> handleExitAmbient()
            }
        }

        // The next event is posted instead of handled inline, so this handler finishes and the
        // looper can run other messages first.
        handler.post { dispatchPending(this) }
    }

    abstract fun handleStart()

    abstract fun handleResume()

    abstract fun handleStop()

    abstract fun handlePause()

    abstract fun handleEnterAmbient()

    abstract fun handleExitAmbient()

    abstract fun handleDestroy()

    /**
     * Enabling starts draining the queue; disabling makes new events queue and stops the draining.
     */
    protected fun setDispatchEnabled(enabled: Boolean) {
        this.dispatchEnabled = enabled
        if (enabled) {
            // The first queued event is handled inside this call, and later ones follow one per
            // message. Example: with dispatch off, onStart then onResume leave [ON_START,
            // ON_RESUME] in the queue. Enabling runs handleStart here and handleResume on the next
            // message, and the message after that finds the queue empty and stops.
            processNextEvent()
        }
    }

    final override fun onEnterAmbient(ambientDetails: Bundle?) {
        // An event runs at once only when nothing is queued ahead of it, which keeps delivery in
        // arrival order.
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleEnterAmbient()
        } else {
            pendingEvents.add(LifecycleEvent.ON_ENTER_AMBIENT)
            logger?.info("ON_ENTER_AMBIENT delayed")
        }
    }

    final override fun onExitAmbient() {
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleExitAmbient()
        } else {
            pendingEvents.add(LifecycleEvent.ON_EXIT_AMBIENT)
            logger?.info("ON_EXIT_AMBIENT delayed")
        }
    }

    final override fun onDestroy() {
        // super runs first, so handleDestroy, immediate or queued, always comes after the
        // framework's own destroy.
        super.onDestroy()
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleDestroy()
        } else {
            pendingEvents.add(LifecycleEvent.ON_DESTROY)
            logger?.info("ON_STOP delayed")
        }
    }

    final override fun onPause() {
        // The framework's own onPause always runs first; only the subclass's handlePause may wait
        // in the queue.
        super.onPause()
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handlePause()
        } else {
            pendingEvents.add(LifecycleEvent.ON_PAUSE)
            logger?.info("ON_PAUSE delayed")
        }
    }

    final override fun onResume() {
        super.onResume()
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleResume()
        } else {
            pendingEvents.add(LifecycleEvent.ON_RESUME)
            logger?.info("ON_RESUME delayed")
        }
    }

    final override fun onStart() {
        super.onStart()
        // While anything is queued, a new event queues too, even with dispatch on, so it can never
        // overtake an older one.
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleStart()
        } else {
            pendingEvents.add(LifecycleEvent.ON_START)
            logger?.info("ON_START delayed")
        }
    }

    final override fun onStop() {
        super.onStop()
        if (dispatchEnabled && pendingEvents.isEmpty()) {
            handleStop()
        } else {
            pendingEvents.add(LifecycleEvent.ON_STOP)
            logger?.info("ON_STOP delayed")
        }
    }

    companion object {
        /**
         * Used by posted runnables to drain the queue of the given activity.
         */
        @JvmStatic
        fun dispatchPending(activity: AmbientEventActivity) {
            // Reaches the private processNextEvent from the posted runnable; the call does nothing
            // while dispatch is off or the queue is empty.
            activity.processNextEvent()
        }
    }
}

/*
 * Turns a touch that stays down and still into repeated callbacks for as long as it is held. A
 * down event records the time and position and starts a 500 ms interval timer. Each tick runs the
 * callback once the finger has been down at least 700 ms without moving. A move past the
 * threshold, or an up that follows a triggered long press, is handled separately: the up is
 * replaced by a cancel, so the view does not also take a normal click.
 */
package com.samsung.android.mediacontroller.ui.view.longpress

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.samsung.android.mediacontroller.time.IntervalTimer
import kotlin.math.abs

class LongPressTouchListener(private val onContinuallyLongClick: Runnable) : View.OnTouchListener {

    private val timer by lazy { IntervalTimer(500L) }

    private var downTime: Long = 0L
    private var moved = false
    private var longPressTriggered = false

    private var downX = 0f
    private var downY = 0f

    init {
        timer.addOnTickListener {
            try {
                // Fires while the finger stays down without moving for at least 700 ms
                if (!moved && System.currentTimeMillis() - downTime >= 700L) {
                    onContinuallyLongClick.run()
                    // Once set, the later ACTION_UP is turned into a cancel.
                    longPressTriggered = true
                }
            }
            catch(ex: Exception) {
                ex.printStackTrace()
                // Stopping the timer keeps a failing callback from running again on every 500 ms
                // tick.
                timer.stop()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                longPressTriggered = false
                moved = false
                downX = event.x
                downY = event.y
                timer.start()
            }
            MotionEvent.ACTION_MOVE -> {
                // Allows 60 px of drift on each axis. For example, a down at x=100 followed by a
                // move to x=161 counts as moved and stops further callbacks.
                if(abs(downX - event.x) > 60f || abs(downY - event.y) > 60f) {
                    moved = true
                    v.onTouchEvent(event)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                timer.stop()

                if(moved || longPressTriggered) {
                    // A synthetic ACTION_CANCEL with the same coordinates clears the view's
                    // pressed state without performing a click.
                    v.onTouchEvent(MotionEvent.obtain(event.downTime, event.eventTime, MotionEvent.ACTION_CANCEL, event.x, event.y, event.metaState))
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                timer.stop()
            }
        }

        // All other events, including short taps, reach the view unchanged.
        return v.onTouchEvent(event)
    }
}

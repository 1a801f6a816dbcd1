/*
 * Builds a new IntervalTimer from the constant 300 and the optional lifecycle on each call.
 */
package com.samsung.android.mediacontroller.ui.volume

import androidx.lifecycle.Lifecycle
import com.samsung.android.mediacontroller.time.IntervalTimer

internal class IntervalTimerFactory(private val lifecycle: Lifecycle?) : () -> IntervalTimer {
    override fun invoke(): IntervalTimer {
        return IntervalTimer(300, lifecycle)
    }

}

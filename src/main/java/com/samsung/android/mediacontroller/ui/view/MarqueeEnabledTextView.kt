/*
 * Reports focus from its own flag instead of real focus, so TextView keeps its marquee scrolling.
 * Losses of view focus and of window focus are dropped before they reach TextView.
 */
package com.samsung.android.mediacontroller.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

// Text view that can report itself as focused so its marquee keeps running
class MarqueeEnabledTextView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    TextView(
        context, attrs
    ) {
    override fun isFocused(): Boolean {
        return forceFocus
    }

    /**
     * Only focus gains are passed on; a loss never reaches TextView.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus)
        }
    }

    /**
     * Sets the flag that isFocused returns, then requests real focus.
     */
    fun setForceFocus(focus: Boolean) {
        forceFocus = focus
        requestFocus()
    }

    /**
     * Starts true, so the view reports focus from creation.
     */
    private var forceFocus = true
}

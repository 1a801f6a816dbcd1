package com.samsung.android.mediacontroller.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A transparent view laid over a device card. With TalkBack on it is shown and carries the card's
 * description and click, so the card is read as one item.
 */
class AccessibilityOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs)

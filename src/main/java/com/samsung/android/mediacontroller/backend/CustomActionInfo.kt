/*
 * Immutable value pairing a custom action's text and name with an optional icon, as a drawable, a
 * bitmap, or both.
 */
package com.samsung.android.mediacontroller.backend

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

data class CustomActionInfo (
    val action: CharSequence,
    val name: CharSequence,
    val iconDrawable: Drawable?,
    val icon: Bitmap?
)

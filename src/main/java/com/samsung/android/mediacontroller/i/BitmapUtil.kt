/*
 * Renders views into bitmaps and rescales bitmaps, returning null on any failure.
 */
package com.samsung.android.mediacontroller.i

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

import kotlin.math.roundToInt

fun View.getBitmap(): Bitmap? {
    return try {
        // A view that has not been laid out has zero size, so this throws and the result is null.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        bitmap
    } catch (e: Exception) {
        null
    }
}

fun Bitmap.getScaledBitmap(scale: Float): Bitmap? {
    return try {
        // Each size is rounded to the nearest pixel without filtering: 101×50 at scale 0.5 gives
        // 51×25.
        val bitmap = Bitmap.createScaledBitmap(
            this,
            (this.width * scale).roundToInt(),
            (this.height * scale).roundToInt(), false
        )
        Bitmap.createBitmap(bitmap)
    } catch (e: Exception) {
        null
    }
}

/*
 * Fades views in or out and animates a TextView's text size through the platform animators, with
 * every duration first multiplied by the system animator duration scale. Each call records its
 * target state in the view's R.id.view_animation_state tag. A later call reads that tag and
 * returns early when the view already has, or is heading to, that state. Each step catches and
 * prints its own exceptions. If starting an animation fails, the view is moved straight to the end
 * state.
 */
package com.samsung.android.mediacontroller.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.TextView
import com.samsung.android.mediacontroller.R

class ViewAnimator {

    companion object {
        val fadeInterpolator = PathInterpolator(0.17f, 0.17f, 0.5f, 1.0f)
    }

    /**
     * Enables the tag-based early return in all three animations; nothing in this class changes
     * it.
     */
    private var checkDuplicates: Boolean = true
    /**
     * Base length in milliseconds, before scaling: 180 ms at scale 0.5 becomes 90 ms.
     */
    private val defaultDuration: Long = 180
    /**
     * The state fadeOut records in the tag and applies when it ends, so the hidden view also gives
     * up its layout space.
     */
    private val hiddenVisibility: Int = View.GONE
    private val linearInterpolator by lazy { LinearInterpolator() }

    // Applies the system animator duration scale to the given duration.
    private fun getScaledDuration(context: Context, duration: Long): Long {
        // A missing setting yields the 1.0 default, and a thrown error is also treated as 1.0, so
        // the duration is never lost. A scale of 0 gives a zero-length animation.
        val scale = try {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1.0f
            )
        } catch (throwable: Throwable) {
            1.0f
        }

        // The product is truncated, so 180 ms at 0.33 gives 59 ms.
        return (duration * scale).toLong()
    }

    fun fadeIn(
        view: View?,
        duration: Long = defaultDuration,
        toAlpha: Float = 1f,
        targetWidth: Int = -1,
        targetHeight: Int = -1,
        interpolator: TimeInterpolator = linearInterpolator,
        onAnimationFinished: () -> Unit = {}
    ) {
        if (view == null) return

        // The fade is skipped only when a fade-in was the last request and the view is already
        // visible. A view that is visible but still fading out has a GONE tag, so it is faded back
        // in.
        if (checkDuplicates) {
            try {
                // The tag holds the visibility the last animation is heading to.
                val state = view.getTag(R.id.view_animation_state)
                // A non-Int tag, such as the Float stored by animateTextSize, fails the cast; the
                // exception is caught and the fade goes ahead.
                if (state != null && (state as Int) == View.VISIBLE && view.visibility == View.VISIBLE) {
                    Log.d("Fade", "duplicated")
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // The running fade is stopped before the new target is recorded. Visibility is set
            // after the cancel, so it holds this call's value.
            view.animate().cancel()
            view.setTag(R.id.view_animation_state, View.VISIBLE)
            view.visibility = View.VISIBLE

            // The starting size is captured once so every frame interpolates from the same base.
            // For example, width 100, target 300 and animated value 0.5 give 200.
            val sourceWidth = view.width
            val sourceHeight = view.height
            view.animate()
                .alpha(toAlpha)
                .setDuration(getScaledDuration(view.context, duration))
                .setInterpolator(interpolator)
                .setUpdateListener {
                    try {
                        // Negative targets (the default -1) leave that dimension unchanged, and
                        // layout params are reassigned only when at least one dimension is
                        // animated.
                        if (targetWidth >= 0 || targetHeight >= 0) {
                            val value = it.animatedValue as Float
                            val layoutParams = view.layoutParams
                            if (targetWidth >= 0) {
                                layoutParams.width =
                                    (sourceWidth + (targetWidth - sourceWidth) * value).toInt()
                                Log.w("test", "fadeIn - width : ${layoutParams.width}")
                            }
                            if (targetHeight >= 0) {
                                layoutParams.height =
                                    (sourceHeight + (targetHeight - sourceHeight) * value).toInt()
                            }
                            view.layoutParams = layoutParams
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            onAnimationFinished()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            // If the animation cannot start, the view jumps to its end state without animating.
            e.printStackTrace()

            try {
                view.visibility = View.VISIBLE
                // A negative alpha is not applied, so only visibility changes.
                if (toAlpha >= 0f) {
                    view.alpha = toAlpha
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    fun fadeOut(
        view: View?,
        duration: Long = defaultDuration,
        targetWidth: Int = -1,
        targetHeight: Int = -1,
        interpolator: TimeInterpolator = linearInterpolator,
        onAnimationFinished: () -> Unit = {}
    ) {
        if (view == null) return

        if (checkDuplicates) {
            try {
                val state = view.getTag(R.id.view_animation_state)
                // Unlike fadeIn, only the tag is checked here: any view already heading to or at
                // GONE is left alone, whatever its current visibility.
                if (state != null && (state as Int) == View.GONE) {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            view.animate().cancel()
            view.setTag(R.id.view_animation_state, View.GONE)
            // The view is made visible first so the fade itself can be seen even if it started out
            // hidden.
            view.visibility = View.VISIBLE

            val sourceWidth = view.width
            val sourceHeight = view.height
            view.animate()
                .alpha(0f)
                .setDuration(getScaledDuration(view.context, duration))
                .setInterpolator(interpolator)
                .setUpdateListener {
                    try {
                        if (targetWidth >= 0 || targetHeight >= 0) {
                            val value = it.animatedValue as Float
                            val layoutParams = view.layoutParams
                            if (targetWidth >= 0) {
                                layoutParams.width =
                                    (sourceWidth + (targetWidth - sourceWidth) * value).toInt()
                                Log.w("test", "fadeOut - width : ${layoutParams.width}")
                            }
                            if (targetHeight >= 0) {
                                layoutParams.height =
                                    (sourceHeight + (targetHeight - sourceHeight) * value).toInt()
                            }
                            view.layoutParams = layoutParams
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            // Hiding happens at the end, after alpha has reached 0, and before the
                            // caller's callback runs.
                            view.visibility = hiddenVisibility
                            onAnimationFinished()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()

            try {
                // Without an animation the view is hidden at once; alpha is left unchanged.
                view.visibility = hiddenVisibility
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    fun animateTextSize(
        textView: TextView?,
        targetTextSize: Float,
        duration: Long,
        interpolator: TimeInterpolator,
        targetTopPadding: Int
    ) {
        if (textView == null) return

        // Text size is read in pixels, and the animation later writes it back in the same unit.
        // The start and delta are fixed now, so each frame interpolates from this call's starting
        // size.
        val sourceTextSize = textView.textSize
        val textSizeDelta = targetTextSize - sourceTextSize

        val sourceTopPadding = textView.paddingTop
        val topPaddingDelta = targetTopPadding - sourceTopPadding

        if (checkDuplicates) {
            textView.getTag(R.id.view_animation_state)?.let {
                try {
                    // The call is skipped only when the current size already equals the target and
                    // equals the stored tag. A differing target always animates, even if an
                    // earlier call recorded the same value.
                    if ((it as Float) == sourceTextSize && sourceTextSize == targetTextSize) {
                        Log.d("TextSizeAnimation", "duplicated")
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        try {
            textView.animate().cancel()
            // The tag now holds a Float, so a later fade's Int cast fails and that fade's check is
            // bypassed.
            textView.setTag(R.id.view_animation_state, targetTextSize)

            // Progress runs from 0 to 100 percent.
            ValueAnimator.ofInt(0, 100).apply {
                this.interpolator = interpolator
                setDuration(getScaledDuration(textView.context, duration))
                addUpdateListener { animation ->
                    try {
                        // Progress is an Int percentage. A source of 20 px, a target of 40 px and
                        // a value of 25 give 25 px.
                        val value = animation.animatedValue as Int

                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            sourceTextSize + textSizeDelta * value / 100
                        )

                        // A negative targetTopPadding leaves the padding unchanged. The padding
                        // step uses integer division: from 0 to 30 at value 50 gives 15, and odd
                        // steps round toward zero.
                        if (targetTopPadding >= 0) {
                            val topPadding = sourceTopPadding + topPaddingDelta * value / 100

                            textView.setPadding(
                                textView.paddingLeft,
                                topPadding,
                                textView.paddingRight,
                                textView.paddingBottom
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // On failure the final size is applied directly, and the padding is not changed.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }
}

/*
 * Declares the stop, start, visibility and ambient-exit hooks a media control implements.
 */
package com.samsung.android.mediacontroller.ui.control

interface ControlCallback {

    fun onStop()

    fun onStart()

    fun onVisibilityChanged(visible : Boolean)

    fun onExitAmbient()
}

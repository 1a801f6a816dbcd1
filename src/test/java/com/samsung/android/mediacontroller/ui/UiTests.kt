/*
 * Helpers shared by the UI tests: phoneWith gives each test a freshly reset data layer with one
 * joined phone and a playlist, and bezelStep builds the rotary event that screens take through
 * dispatchGenericMotionEvent.
 */
package com.samsung.android.mediacontroller.ui

import android.view.InputDevice
import android.view.MotionEvent
import com.google.android.gms.wearable.DataLayerNetwork
import org.robolectric.RuntimeEnvironment
import standin.phone.StandInPhone

/** The paired phone on a fresh data layer, with the app "Music" holding one track per title. */
fun phoneWith(vararg titles: String): StandInPhone {
    DataLayerNetwork.reset()
    return StandInPhone(RuntimeEnvironment.getApplication(), "phone1", "Galaxy").join().apply {
        setApp("com.example.music", "Music")
        // Each title becomes a track whose artist is "Band of " plus the title, which the tests
        // read back as the subtitle.
        setPlaylist(*titles.map { StandInPhone.Track(it, "Band of $it", 200_000, null) }.toTypedArray())
    }
}

/** One step of the rotary bezel, as the watch reports it: AXIS_SCROLL of the given sign. */
fun bezelStep(scroll: Float): MotionEvent {
    val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, scroll) }
    val properties = MotionEvent.PointerProperties()
    // One pointer from SOURCE_ROTARY_ENCODER; only the sign of AXIS_SCROLL changes between calls.
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, arrayOf(properties), arrayOf(coords),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
}

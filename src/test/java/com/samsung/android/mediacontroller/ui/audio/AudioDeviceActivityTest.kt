/*
 * Opens the audio output screen with the intent the tile uses, while Robolectric's AudioManager
 * reports a built-in speaker and a Bluetooth A2DP output. The rows are read back from the
 * RecyclerView as pairs of label and radio-button state, and the Bluetooth row is expected to
 * start checked. Tapping the speaker row must then make the speaker the AudioManager's
 * communication device.
 */
package com.samsung.android.mediacontroller.ui.audio

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.mediacontroller.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioDeviceActivityTest {

    @Test
    fun listsSpeakerAndBluetoothAndForcesTheChosenOne() {
        val app = RuntimeEnvironment.getApplication()
        // The watch installs the app with the permissions its manifest asks for
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // This one AudioManager instance both supplies the outputs and is read back after the tap.
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audioManager).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()))

        // The tile's audio-output button intent
        val intent = Intent(app, AudioDeviceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("KEY_LAUNCH_BY_WIDGET", true).putExtra("KEY_EVENT_VALUE", "Watch")
        // setup() takes the activity to resumed; the idle then runs work posted to the main
        // looper, so the list is bound before it is read.
        val activity = Robolectric.buildActivity(AudioDeviceActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Only children holding R.id.text count as device rows; any other child of the list is
        // ignored.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.text) != null }

        // Media plays on the connected Bluetooth output until another one is forced
        assertEquals(listOf(activity.getString(R.string.audio_device_watch_speaker) to false,
            activity.getString(R.string.audio_device_bluetooth_audio) to true),
            rows.map { it.findViewById<TextView>(R.id.text).text.toString() to it.findViewById<RadioButton>(R.id.selected).isChecked })
        // By the assertion above, rows[0] is the speaker row, so the forced output must have
        // TYPE_BUILTIN_SPEAKER.
        rows[0].performClick()
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice?.type)
    }
}

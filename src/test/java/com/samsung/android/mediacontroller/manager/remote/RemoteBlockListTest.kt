/*
 * Checks that a block list sent by the phone is adopted, saved to blocklist.json in the app's
 * files, and applied to commands. The list, version 300000, puts com.example.radio under
 * next_to_ff. Once the back end has taken the list, the phone switches to that app, and a next
 * command must reach the phone as key code 90, the code the wait label calls fast-forward.
 */
package com.samsung.android.mediacontroller.manager.remote

import com.samsung.android.mediacontroller.waitFor
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// Its own class: the block list is asked for once a day and kept in the first application's files.
@RunWith(RobolectricTestRunner::class)
class RemoteBlockListTest {
    @Test
    fun phonesBlockListIsSavedAndUsed() {
        val phone = playingPhone()
        phone.setBlockList("""{"version":"300000","exceptions":[{"name":"next_to_ff","phone":["com.example.radio"]}]}""")
        startAndShowTrack()
        val manager = BlockPackageManager.getInstance(RuntimeEnvironment.getApplication())
        // The manager's version matches the phone's list only once that list has been taken in.
        waitFor("the phone's list in use") { manager.version == "300000" }
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "blocklist.json").readText().contains("com.example.radio"))
        phone.setApp("com.example.radio", "Radio")
        phone.push("mediametadata")
        waitFor("the radio app") { status?.mediaId == "com.example.radio/0" } // set after the app's flags
        remote.backend.sendNext()
        // The phone records each remote_control message; the first one carries the key.
        waitFor("fast-forward for next") { phone.getReceived("remote_control").isNotEmpty() }
        assertEquals("90", phone.getReceived("remote_control")[0].getAsJsonObject("data").get("keyCode").asString)
    }
}

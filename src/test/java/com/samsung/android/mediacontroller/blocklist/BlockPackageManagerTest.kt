/*
 * Follows the block list from the bundled raw resource to a newer list from the phone, and checks
 * how each list steers the local controller. The bundled list is written to blocklist.json with
 * version 210705, and the playing player is chosen. The phone's list, version 220101, blocks the
 * player and puts the radio under transport_control. Control then moves to the radio, and commands
 * reach it as transport calls.
 */
package com.samsung.android.mediacontroller.blocklist

import android.media.session.PlaybackState
import com.samsung.android.mediacontroller.AppSession
import com.samsung.android.mediacontroller.R
import com.samsung.android.mediacontroller.app
import com.samsung.android.mediacontroller.backend.local.LocalMediaController
import com.samsung.android.mediacontroller.idleUntil
import com.samsung.android.mediacontroller.installMediaApp
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.phone.StandInPhone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BlockPackageManagerTest {

    @Test
    fun bundledListLoadsThenTheNewerOneFromThePhoneReplacesItAndSteersLocalControl() {
        installMediaApp("com.example.player", "Player")
        installMediaApp("com.example.radio", "Radio")
        AppSession("com.example.player", "Song", "Band", PlaybackState.STATE_PLAYING).activate()
        val radio = AppSession("com.example.radio", "News", "Anchor", PlaybackState.STATE_PAUSED).activate()
        val local = LocalMediaController.getInstance()
        val lists = BlockPackageManager.getInstance(app)
        val saved = File(app.filesDir, "blocklist.json")
        idleUntil { lists.initialized && local.currentStatus?.appInfo != null }
        // The saved file holds the bundled resource's text unchanged.
        assertEquals(app.resources.openRawResource(R.raw.mediacontrol_exceptionlist).reader().readText(), saved.readText())
        assertEquals(listOf("210705", "com.example.player"), listOf(lists.version, local.currentStatus.appInfo.appPackageName))

        val newer = """{"version":"220101","exceptions":[{"name":"block","phone":[],"watch":["com.example.player"]},""" +
            """{"name":"transport_control","phone":[],"watch":["com.example.radio"]}]}"""
        StandInPhone(app, "phone", "Phone").apply { setBlockList(newer) }.join()
        // Calling refresh on the remote provider is the step that brings the phone's list in.
        RemoteBackendProvider.getInstance().refresh()
        idleUntil { local.currentStatus.appInfo.appPackageName == "com.example.radio" }
        assertEquals(listOf(newer, "220101"), listOf(saved.readText(), lists.version))
        local.backend.sendPlay()
        // received holds the method name play, not a key code, so the command went through
        // transport controls.
        assertEquals(listOf<Any>("play"), radio.received)
    }
}

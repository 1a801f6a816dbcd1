/*
 * Uses Robolectric shadows to stand in for the media apps and services that the app under test
 * talks to. Each installed package gets a media-button receiver and a launcher activity, and
 * mediaButtonsSentTo reads back what the app broadcast to them. AppSession puts a recording proxy
 * behind a MediaController, and activate() lists it as an active session. savedExceptionList puts
 * the block list file in place, and idleUntil drives the looper while background work finishes.
 */
package com.samsung.android.mediacontroller

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

val app: MediaControlApp get() = RuntimeEnvironment.getApplication() as MediaControlApp

/** Installs a player with a launcher activity and a media-button receiver. */
fun installMediaApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val receiver = ComponentName(pkg, "$pkg.MediaButtonReceiver")
    pm.addReceiverIfNotPresent(receiver)
    // Without this filter the receiver is registered but matches no media-button intent.
    pm.addIntentFilterForReceiver(receiver, IntentFilter(Intent.ACTION_MEDIA_BUTTON))
    val player = ComponentName(pkg, "$pkg.Player")
    pm.addActivityIfNotPresent(player)
    pm.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        addCategory(Intent.CATEGORY_DEFAULT)
    })
}

/** The media-button broadcasts the app sent to pkg's receiver, as key actions (down, up). */
fun mediaButtonsSentTo(pkg: String): List<Int> = shadowOf(app).broadcastIntents
    .filter { it.action == Intent.ACTION_MEDIA_BUTTON && it.component?.packageName == pkg }
    .map { it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.action }

/**
 * A media app's active session as the system shows it to controllers. What a controller sends it
 * is kept in [received]: transport calls by name, key presses by key code.
 */
class AppSession(pkg: String, title: String, artist: String, state: Int) {
    val received = mutableListOf<Any>()
    /**
     * One handler serves every ISessionController method; hashCode and equals go by identity, so
     * the proxy keeps a stable identity in collections and comparisons.
     */
    private val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { proxy, m, args ->
        when (m.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "sendMediaButton" -> (args[1] as KeyEvent).run {
                // Only key-downs are kept, so a down/up pair counts as one press; the true result
                // reports the button as handled.
                if (action == KeyEvent.ACTION_DOWN) received.add(keyCode)
                true
            }
            else -> {
                // Transport methods are recorded by their method name, so received mixes name
                // strings with key-code Ints.
                if (m.name in TRANSPORT) received.add(m.name)
                // A proxy handler may not return null for a primitive result, so boolean and long
                // calls get false and 0.
                if (m.returnType == java.lang.Boolean.TYPE) false else if (m.returnType == java.lang.Long.TYPE) 0L else null
            }
        }
    } as ISessionController
    /**
     * The token wraps the proxy, so the controller's calls reach the handler above.
     */
    val controller = MediaController(app, MediaSession.Token(Process.myUid(), binder))

    init {
        shadowOf(controller).setPackageName(pkg)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
    }

    /** Makes the session active, as the app does when it starts playing. */
    fun activate() = apply {
        // Until this runs, the session is not in the shadow manager's list of active controllers.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    private companion object {
        val TRANSPORT = setOf("play", "pause", "next", "previous", "fastForward", "rewind")
    }
}

/** Starts the block list from a saved newer list that lists pkg on the watch under feature. */
fun savedExceptionList(feature: String, pkg: String) {
    File(app.filesDir, "blocklist.json").writeText(
        """{"version":"220101","exceptions":[{"name":"$feature","phone":[],"watch":["$pkg"]}]}""")
    // Reading version goes through getInstance, so the manager exists once the file is written.
    BlockPackageManager.getInstance(app).version
}

/** Runs the main looper until done() holds, letting background work finish; fails after 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // idle() runs only tasks that are already due and does not move the looper clock, so
        // delayed tasks stay pending, unlike in waitFor.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives background threads real time before the next check against the 10 s
        // deadline.
        Thread.sleep(20)
    }
}

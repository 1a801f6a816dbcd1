package com.samsung.android.mediacontroller.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.PlaybackState
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.mediacontroller.ui.launcher.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.phone.StandInPhone
import standin.sysui.MediaSessionProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as the watch would, with the stand-in phone playing the track given as
 * properties (phone.app, phone.title, phone.artist, phone.playing), prints the texts of the screen
 * that opens and writes a PNG of it to target/start.png. Not a test: the default run leaves it out.
 *
 *     mvn -q test -Dtest=AppStart -Dphone.title="Blue Train" -Dphone.artist="John Coltrane"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w454dp-h454dp-round-watch")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Each property falls back to a default, so a plain run still has a track.
        val appPackage = System.getProperty("phone.app", "com.example.music")
        val title = System.getProperty("phone.title", "Blue Train")
        val artist = System.getProperty("phone.artist", "John Coltrane")
        // toBoolean gives true only for "true", ignoring case; any other text means paused.
        val playing = System.getProperty("phone.playing", "true").toBoolean()

        // The paired phone and the system UI's view of its session.
        DataLayerNetwork.reset()
        StandInPhone(app, "phone-node", "Phone").join().apply {
            setApp(appPackage, "Music")
            setPlaylist(StandInPhone.Track(title, artist, 240_000, null))
            setPlaying(playing)
            setVolume(7, 15)
        }
        // The system UI session mirrors the phone: the same package, title and artist, a 240 000
        // ms duration, and playing or paused as given.
        Robolectric.setupContentProvider(MediaSessionProvider::class.java, MediaSessionProvider.AUTHORITY)
            .setSession(MediaSessionProvider.Session().apply {
                packageName = appPackage
                appName = "Music"
                this.title = title
                this.artist = artist
                duration = 240_000
                playingState = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
                supportsNext = true
                supportsPrevious = true
            })

        // The gateway intent the watch sends, then each screen the app opens in turn.
        var intent: Intent? = Intent("com.google.android.wearable.action.MEDIA_CONTROLS_GATEWAY")
            .setClassName(app, LauncherActivity::class.java.name)
        var screen: Activity? = null
        // Loops while each screen starts another. A null from waitForNextScreen ends the chain,
        // leaving screen as the last one.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            intent = waitForNextScreen(screen)
        }
        runFor(3_000)

        val root = screen!!.window.decorView
        println("Screen: ${screen.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // Before layout the view may be 0 wide or high, and coerceAtLeast(1) keeps createBitmap
        // from receiving a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file lands in the target folder under the working directory,
        // which must already exist.
        val png = File("target/start.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${png.absolutePath}")
    }

    /** Runs the main looper, with time for the background work it waits on, until a screen starts another. */
    private fun waitForNextScreen(screen: Activity): Intent? {
        // Fifty rounds of 100 ms give each screen about five seconds to move on.
        repeat(50) {
            runFor(100)
            // The first started activity ends the wait.
            shadowOf(screen).nextStartedActivity?.let { return it }
        }
        return null
    }

    private fun runFor(millis: Long) {
        val main = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            // The real sleep lets background threads progress while the looper's clock advances by
            // the same 20 ms. A duration that is not a multiple of 20 rounds up to whole steps;
            // for example, 3000 gives 150 steps.
            Thread.sleep(20)
            main.idleFor(java.time.Duration.ofMillis(20))
            left -= 20
        }
    }

    /**
     * Collects visible, non-blank TextView texts depth first. A hidden group hides its whole
     * subtree, and other views add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

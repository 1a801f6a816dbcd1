package com.samsung.android.mediacontroller.manager.remote

import com.samsung.android.mediacontroller.waitFor
import com.google.android.gms.wearable.DataLayerNetwork
import com.samsung.android.mediacontroller.backend.ErrorType
import org.robolectric.RuntimeEnvironment
import standin.phone.StandInPhone

// The paired phone on a fresh data layer, and the watch's phone back end seen the way the screens see it.

val remote: RemoteBackendProvider get() = RemoteBackendProvider.getInstance()
/**
 * Null until the back end has a status; the cast lets tests read the fields specific to the remote
 * status.
 */
val status get() = remote.currentStatus as RemoteMediaControlInfo?

fun playingPhone(): StandInPhone {
    // Reset first, so the phone joins an empty network.
    DataLayerNetwork.reset()
    return StandInPhone(RuntimeEnvironment.getApplication(), "phone-1", "Galaxy").join().apply {
        setApp("com.example.music", "Music")
        setPlaylist(StandInPhone.Track("Song A", "Artist A", 200_000, null),
            StandInPhone.Track("Song B", "Artist B", 180_000, null))
        setPlaying(true)
        setVolume(7, 15)
    }
}

/** Starts the back end as a screen does and waits for the phone's track, reported afresh. */
fun startAndShowTrack() {
    remote.backend.addActiveKey("test")
    waitFor("the phone's track") { showsTrack() }
}

/**
 * All three parts must hold, so a status with the wrong state, title or play flag does not count.
 */
fun showsTrack() = status?.controlState == ErrorType.SESSION_EXIST && status?.sessionData?.title == "Song A" &&
    status?.sessionData?.isPlaying == true

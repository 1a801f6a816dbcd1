/*
 * Callback kept in the backend's position listener list; it receives a playback state as an int.
 */
package com.samsung.android.mediacontroller.backend;

public interface PlaybackStateListener {
    void onStateChanged(int state);
}

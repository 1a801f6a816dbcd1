/*
 * Callback that receives a target's MediaControlStatus when it changes.
 */
package com.samsung.android.mediacontroller.backend;

public interface MediaStatusListener {
    void onStatusChanged(MediaControlStatus status);
}

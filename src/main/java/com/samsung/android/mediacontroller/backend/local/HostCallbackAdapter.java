/*
 * Holds a LocalMediaController as a LocalMediaListener and overrides none of the listener's
 * methods, only keeping the reference.
 */
package com.samsung.android.mediacontroller.backend.local;

public final class HostCallbackAdapter implements LocalMediaController.LocalMediaListener {
    public final LocalMediaController host;

    public HostCallbackAdapter(LocalMediaController host) {
        this.host = host;
    }

}

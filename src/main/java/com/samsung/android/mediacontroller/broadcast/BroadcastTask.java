/*
 * The base receiver: the manager fills mMediaControlInfo, then call reports whether the task sent
 * anything, and this one sends nothing.
 */
package com.samsung.android.mediacontroller.broadcast;

import com.samsung.android.mediacontroller.manager.wcs.WcsMediaControlInfo;

/**
 * One receiver of a WCS session change. BroadcastSenderManager sets the info before call().
 */
public class BroadcastTask {
    public WcsMediaControlInfo mMediaControlInfo = null;

    /**
     * Returns whether anything was sent.
     */
    public boolean call() {
        return false;
    }
}

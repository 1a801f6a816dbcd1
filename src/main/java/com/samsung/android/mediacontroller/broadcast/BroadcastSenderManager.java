/*
 * Keeps an ordered list of BroadcastTask objects with no duplicates and hands each one the same
 * WcsMediaControlInfo on sendAll.
 */
package com.samsung.android.mediacontroller.broadcast;

import android.util.Log;

import com.samsung.android.mediacontroller.manager.wcs.WcsMediaControlInfo;

import java.util.ArrayList;

/**
 * Hands one WCS session change to each added task, in the order they were added.
 */
public class BroadcastSenderManager {
    private final ArrayList<BroadcastTask> tasks = new ArrayList<>();

    public void addTask(BroadcastTask task) {
        // Duplicates are found with equals, which BroadcastTask inherits from Object, so the same
        // instance is added only once.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    /**
     * A task that throws does not stop the ones after it.
     */
    public void sendAll(WcsMediaControlInfo info) {
        for (BroadcastTask task : tasks) {
            try {
                // The info stays in the task after the call, and the return value of call is not
                // used.
                task.mMediaControlInfo = info;
                task.call();
            } catch (Exception e) {
                Log.w("BroadcastSenderManager", "task failed " + e.getMessage());
            }
        }
    }
}

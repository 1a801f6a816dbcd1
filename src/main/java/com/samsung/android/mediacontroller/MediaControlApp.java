/*
 * Keeps a static list of named live contexts so that the shared managers stay alive while at least
 * one context exists. When the last context is destroyed, destroyAllManagers releases the wcs,
 * device and remote managers and the TimeOutFinishManager. When a context is created, any run of
 * destroyAllManagers still posted to the handler is cancelled. Both static methods dereference
 * instance, so they may be called only after onCreate has set it.
 */
package com.samsung.android.mediacontroller;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.mediacontroller.bixbyhandler.BixbyManager;
import com.samsung.android.mediacontroller.backend.local.LocalMediaController;
import com.samsung.android.mediacontroller.control.TimeOutFinishManager;
import com.samsung.android.mediacontroller.h.DeviceProfile;
import com.samsung.android.mediacontroller.logging.AnalyticsTracker;
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider;
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager;

import java.util.LinkedList;

public class MediaControlApp extends Application {

    /**
     * Assigned in onCreate; it stays null before then, and onContextCreated and onContextDestroyed
     * would throw a NullPointerException.
     */
    public static MediaControlApp instance;
    public WcsMediaSessionManager wcsManager;
    public LocalMediaController deviceManager;
    public RemoteBackendProvider remoteManager;
    public Handler handler;
    /**
     * Duplicate names are refused by onContextCreated, so the size counts distinct live contexts.
     */
    public static LinkedList<String> createdContexts = new LinkedList<>();

    public static void onContextCreated(String name) {
        if (createdContexts.contains(name)) {
            Log.w("MediaControlApp", "onContextCreated [" + name + "] - duplicated!");
        } else {
            Log.i("MediaControlApp", "onContextCreated [" + name + "] " + createdContexts.size() + " -> " + (createdContexts.size() + 1));
            createdContexts.add(name);
        }

        // Cancel any pending release of the managers
        if (instance.handler == null) {
            instance.handler = new Handler(Looper.getMainLooper());
        } else {
            // Cancels a posted destroyAllManagers, so a context created before that run fires
            // keeps the managers alive.
            instance.handler.removeCallbacks(instance.destroyAllManagers);
        }

        // A size of 1 means the list was empty before this call. A duplicate call on a one-element
        // list also reaches here and logs the profile again.
        if (createdContexts.size() == 1) {
            //created first
            DeviceProfile.INSTANCE.logDeviceProfile();
        }
    }

    public static void onContextDestroyed(String name) {
        if (createdContexts.contains(name)) {
            Log.i("MediaControlApp", "onContextDestroyed [" + name + "] " + createdContexts.size() + " -> " + (createdContexts.size() - 1));
            createdContexts.remove(name);
        } else {
            Log.w("MediaControlApp", "onContextDestroyed [" + name + "] - already removed or not created!");
        }

        // Also true when an unknown name is removed from an already empty list, so
        // destroyAllManagers runs again. It runs synchronously on the calling thread, not through
        // the handler.
        if (createdContexts.size() == 0) {
            //destroyed all
            instance.destroyAllManagers.run();
        }
    }

    /**
     * Separate try blocks keep one failure from skipping later steps. deviceManager and
     * remoteManager share a block, though, so an exception from deviceManager.destroy() skips
     * remoteManager. Nulling each field makes a second run skip it.
     */
    public Runnable destroyAllManagers = () -> {
        Log.i("MediaControlApp", "destroy all managers");
        try {
            if (instance.wcsManager != null) {
                instance.wcsManager.release();
                instance.wcsManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (instance.deviceManager != null) {
                instance.deviceManager.destroy();
                instance.deviceManager = null;
            }

            if (instance.remoteManager != null) {
                instance.remoteManager.destroy();
                instance.remoteManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TimeOutFinishManager.getInstance().onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private static void setInstance(MediaControlApp app) {
        instance = app;
    }

    @Override
    public void onCreate() {
        // Set before anything else so the code below and any later static call can reach this
        // instance.
        setInstance(this);

        super.onCreate();

        // Replaces any handler set earlier; onContextCreated creates one only when the field is
        // still null.
        handler = new Handler(getMainLooper());

        AnalyticsTracker.INSTANCE.init(this);
        new BixbyManager(this);
    }
}

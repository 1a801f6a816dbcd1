/*
 * Serves the REMOTE target from one lazily built singleton that owns a RemoteMediaController and
 * maps the base class's hooks onto it: resume and pause become the controller's ambient exit and
 * entry, and destroy becomes reset. A listener registered in the constructor copies each status
 * the controller reports into currentInfo. registerListener and unregisterListener attach a second
 * listener to the WCS backend, which feeds that backend's statuses into the controller.
 */
package com.samsung.android.mediacontroller.manager.remote;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.backend.ControlBackendProvider;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.manager.remote.datalayer.IDataLayerMessageUpdater;
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager;

/**
 * REMOTE backend provider wrapping a single RemoteMediaController. currentInfo mirrors that
 * controller's latest status.
 */
public class RemoteBackendProvider extends ControlBackendProvider {

    private final RemoteMediaController remoteManager;
    /**
     * Kept as a field so unregisterListener removes the same object that registerListener added.
     */
    private final MediaStatusListener wcsStatusListener = new MediaStatusListener() {
        @Override
        public void onStatusChanged(MediaControlStatus newStatus) {
            if (remoteManager != null) {
                // Status updates from the WCS backend are forwarded to the remote controller.
                remoteManager.updateFromWcs(newStatus, false, false);
            }
        }
    };
    /**
     * Stays null until the remote controller reports its first status.
     */
    private MediaControlStatus currentInfo = null;

    public RemoteBackendProvider() {
        // MediaControlApp.instance must be set before the first getInstance call, because the
        // holder builds this object at that point.
        remoteManager = new RemoteMediaController(MediaControlApp.instance);
        setupListener();
    }

    public static RemoteBackendProvider getInstance() {
        // Reading INSTANCE initialises InstanceHolder on first use, and the JVM runs that
        // initialisation only once, even with concurrent callers.
        RemoteBackendProvider instance = RemoteBackendProvider.InstanceHolder.INSTANCE;
        // Every call publishes the singleton on the app object again, not only the first call.
        MediaControlApp.instance.remoteManager = instance;
        return instance;
    }

    private void setupListener() {
        remoteManager.addStateListener(newStatus -> currentInfo = newStatus);
    }

    @Override
    public ControlTargetType getTargetType() {
        return ControlTargetType.REMOTE;
    }

    @Override
    public MediaControlBackend getBackend() {
        return remoteManager;
    }

    @Override
    public MediaControlStatus getCurrentStatus() {
        return currentInfo;
    }

    @Override
    public void destroy() {
        // reset leaves the singleton and currentInfo in place, so getCurrentStatus still returns
        // the last status afterwards.
        remoteManager.reset();
    }

    @Override
    public void resume() {
        if (remoteManager != null) {
            // connect in the base class reaches here too, through connect, then resume, then
            // onExitAmbient.
            remoteManager.onExitAmbient();
        }
    }

    @Override
    public void pause() {
        if (remoteManager != null) {
            // Both disconnect and onPause in the base class end here.
            remoteManager.onEnterAmbient();
        }
    }

    @Override
    public void registerListener() {
        // The WCS backend is fetched on each call rather than kept.
        WcsMediaSessionManager.getInstance().getControlBackend().addStateListener(wcsStatusListener);
    }

    @Override
    public void unregisterListener() {
        WcsMediaSessionManager.getInstance().getControlBackend().removeStateListener(wcsStatusListener);
    }

    public void refresh() {
        if (remoteManager != null) {
            remoteManager.requestExceptionList();
        }
    }

    public IDataLayerMessageUpdater getDataLayerUpdater() {
        // The controller itself serves as the data layer updater, so this method and getBackend
        // return the same object.
        return remoteManager;
    }

    public void setPingEnabled(boolean isEnabled) {
        if (remoteManager != null) {
            // The ping flag is passed to setWatchState unchanged.
            remoteManager.setWatchState(isEnabled);
        }
    }

    private static class InstanceHolder {
        private static final RemoteBackendProvider INSTANCE = new RemoteBackendProvider();
    }
}

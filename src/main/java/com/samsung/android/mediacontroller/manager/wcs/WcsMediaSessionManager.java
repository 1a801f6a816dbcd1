package com.samsung.android.mediacontroller.manager.wcs;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.backend.ControlBackendProvider;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.backend.PlaybackStateListener;
import com.samsung.android.mediacontroller.common.ControlTargetType;

import java.util.ArrayList;

/**
 * Tracks the media session reported by the WCS control backend.
 */
public class WcsMediaSessionManager extends ControlBackendProvider {

    /**
     * Java initializes this holder class lazily and thread-safely, so the manager is built once,
     * on the first getInstance() call.
     */
    private static class InstanceHolder {
        private static final WcsMediaSessionManager INSTANCE =
                new WcsMediaSessionManager(MediaControlApp.instance);
    }

    /**
     * Uses an instance holder, so the object is created on first access.
     * Sets {@link MediaControlApp#wcsManager} before returning the object.
     *
     * @return An instance of {@link WcsMediaSessionManager}
     */
    public static WcsMediaSessionManager getInstance() {
        WcsMediaSessionManager instance = InstanceHolder.INSTANCE;
        // Reassigned on every call, not just the first.
        MediaControlApp.instance.wcsManager = instance;
        return instance;
    }

    public MediaControlStatus mediaSessionInfo = null;
    public WcsControlBackend controlBackend;
    private String lastAlbumArtToken = "";
    private String lastAppIconToken = "";
    private PlaybackStateListener playbackListener = null;
    private MediaStatusListener sessionListener = null;
    private final ArrayList<Runnable> allRemovedCallbacks = new ArrayList<>();

    /**
     * Creates the WCS control backend and registers the playback and session listeners on it.
     *
     * @param context The {@link Context}
     */
    public WcsMediaSessionManager(Context context) {
        controlBackend = new WcsControlBackend(context);

        // Each registration step first removes its own earlier listener, so repeating it never
        // adds a second copy.
        registerPlaybackListener();
        subscribeToActiveSession();
    }

    private void subscribeToActiveSession() {
        Log.v("WCSMediaSessionManager", "subscribeToActiveMediaSessionInternal");
        if (controlBackend == null) {
            Log.w("WCSMediaSessionManager", "mControlBackend == null");
            return;
        }
        unsubscribeFromActiveSession();

        sessionListener = WcsMediaSessionManager.this::updateMediaSessionInfo;
        controlBackend.addStateListener(sessionListener);
    }

    private void registerPlaybackListener() {
        if (controlBackend == null) return;

        unregisterPlaybackListener();

        playbackListener = new PlaybackStateListener() {
            @Override
            public void onStateChanged(int state) {
                // Only the playing and paused states are acted on, and every other state is ignored.
                if (state == PlaybackState.STATE_PLAYING) {
                    onPlaying();
                } else if (state == PlaybackState.STATE_PAUSED) {
                    onPaused(false, false);
                }
            }

            public void onPaused(boolean resumed, boolean forced) {
                Log.v("WCSMediaSessionManager", "onPaused");
            }

            public void onPlaying() {
                Log.v("WCSMediaSessionManager", "onPlaying");
            }
        };

        controlBackend.addPositionListener(playbackListener);
    }

    private void unsubscribeFromActiveSession() {
        Log.v("WCSMediaSessionManager", "unsubscribeToActiveMediaSessionInternal");
        if (controlBackend == null) {
            Log.w("WCSMediaSessionManager", "mControlBackend == null");
            return;
        }
        if (sessionListener != null) {
            controlBackend.removeStateListener(sessionListener);
        }
    }

    private void unregisterPlaybackListener() {
        if (controlBackend == null) return;

        if (playbackListener != null) {
            controlBackend.removePositionListener(playbackListener);
        }
    }

    @Override
    public ControlTargetType getTargetType() {
        return ControlTargetType.WCS;
    }

    @Override
    public MediaControlBackend getBackend() {
        return controlBackend;
    }

    @Override
    public MediaControlStatus getCurrentStatus() {
        return mediaSessionInfo;
    }

    private void updateMediaSessionInfo(MediaControlStatus status) {
        Log.v("WCSMediaSessionManager", "updateMediaSessionInfo " + status);
        // A status without session data clears the stored info; status itself must not be null.
        if (status.getSessionData() == null) {
            mediaSessionInfo = null;
        } else {
            mediaSessionInfo = status;
        }
    }

    @Override
    public void destroy() {
        // Listeners are detached before the backend is reset.
        unsubscribeFromActiveSession();
        unregisterPlaybackListener();
        controlBackend.reset();
    }

    /**
     * Stores the session info, passes the bundle to the backend, and runs the registered
     * callbacks when the info reports that all sessions were removed.
     *
     * @param info   The {@link WcsMediaControlInfo} to store
     * @param bundle The {@link Bundle} with all WCS information
     */
    public void handleSessionUpdate(WcsMediaControlInfo info,
            Bundle bundle) {
        // Stored before the backend sees the bundle; info must not be null.
        this.mediaSessionInfo = info;

        controlBackend.updateFromBundle(bundle);

        // Callbacks run synchronously in list order, and only when isAllSessionsRemoved() returns
        // true.
        if (info.isAllSessionsRemoved()) {
            Log.i("WCSMediaSessionManager", "AllSessionRemoved called");
            for (Runnable r : allRemovedCallbacks) {
                r.run();
            }
        }
    }

    /**
     * Resolves the album art and app icon tokens of a WCS status into bitmaps, only when a
     * token differs from the last one handled.
     */
    @WorkerThread
    public MediaControlStatus applyWcsMetadata(MediaControlStatus mediaControlStatus) {

        if (mediaControlStatus.getSessionData() != null) {
            if (mediaControlStatus instanceof WcsMediaControlInfo) {
                WcsMediaControlInfo wcsEntity = (WcsMediaControlInfo) mediaControlStatus;

                // Bitmaps are fetched only when a token changes, and a status repeating the last
                // token is returned with its art fields as they were.
                if (!TextUtils.equals(lastAlbumArtToken, wcsEntity.albumArtToken)) {
                    // The key is recorded before the backend null check, so a token first seen
                    // while the backend is absent is not fetched on later calls carrying the same
                    // token.
                    lastAlbumArtToken = wcsEntity.albumArtToken;
                    if (controlBackend != null) {
                        mediaControlStatus.getSessionData().albumArt = controlBackend.getBitmapFromToken(lastAlbumArtToken);
                        controlBackend.mediaInfo = wcsEntity;
                    }
                }

                if (!TextUtils.equals(lastAppIconToken, wcsEntity.appIconToken)) {
                    // Likewise, a token seen while app info is absent has its icon fetched only
                    // after the token changes.
                    lastAppIconToken = wcsEntity.appIconToken;
                    if (controlBackend != null && mediaControlStatus.getAppInfo() != null) {
                        mediaControlStatus.getAppInfo().appIcon = controlBackend.getBitmapFromToken(lastAppIconToken);
                        controlBackend.mediaInfo = wcsEntity;
                    }

                }
            }
        }

        // Statuses without session data, or not of the WCS type, come back untouched.
        return mediaControlStatus;
    }

    /**
     * Adds a callback that runs on the all sessions removed message.
     *
     * @param runnable The callback to add
     */
    public void addAllRemovedCallback(Runnable runnable) {
        allRemovedCallbacks.add(runnable);
    }

    /**
     * Removes a callback that runs on the all sessions removed message.
     *
     * @param runnable The callback to remove
     */
    public void removeAllRemovedCallback(Runnable runnable) {
        // Removes only the first equal entry; an absent callback is ignored.
        allRemovedCallbacks.remove(runnable);
    }

}

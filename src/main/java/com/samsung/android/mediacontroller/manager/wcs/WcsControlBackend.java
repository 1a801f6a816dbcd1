/*
 * Connects the media-control UI to a media provider reached through a ContentResolver URI.
 * Playback commands are sent as plain method names through callProvider. Session state is fetched
 * on a worker through AsyncTaskRunner and merged into the shared mediaInfo. That state is then
 * pushed to the stateListeners from the base class. onActive starts the provider link and fetches
 * the session and the connected node's name; onIdle stops the link once for each active period.
 */
package com.samsung.android.mediacontroller.manager.wcs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.samsung.android.mediacontroller.common.AsyncTaskRunner;
import com.samsung.android.mediacontroller.common.SysUiWcsMediaConstants;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.remote.datalayer.GetDataNodesTask;
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences;

public class WcsControlBackend extends MediaControlBackend {

    private static final Logger logger = new Logger("WCSControlBackend");
    /**
     * The one status object that is updated in place and sent to every listener. Listeners get
     * this same instance on each update.
     */
    WcsMediaControlInfo mediaInfo = new WcsMediaControlInfo();
    private final AsyncTaskRunner taskRunner;
    private final Context context;
    private String deviceName = "";
    private String deviceId = "";

    /**
     * Starts true, so onIdle does not report a stop unless onActive ran first.
     */
    private boolean idle = true;

    public WcsControlBackend(Context context) {
        super(new Handler(context.getMainLooper()));
        this.context = context;
        this.taskRunner = new AsyncTaskRunner();
    }

    /**
     * Returns the provider's Bundle, or null if the call throws. Callers must handle null.
     */
    private Bundle callProvider(String method) {
        try {
            logger.info("callProvider : " + method);
            return context.getContentResolver().call(SysUiWcsMediaConstants.CONTENT_URI, method, null,
                    null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Bundle callProviderWithArgs(String method, String arg, Bundle extras) {
        try {
            logger.info("callProvider : " + method);
            return context.getContentResolver().call(SysUiWcsMediaConstants.CONTENT_URI, method, arg, extras);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up nodes that have the given capability and uses only the first one. An empty result
     * returns early, which leaves deviceId, deviceName and the saved phone name unchanged.
     */
    private void fetchDataNodes() {
        GetDataNodesTask task = new GetDataNodesTask();
        new AsyncTaskRunner().executeAsync(
                task.setCapabilityName("wcs_extension/wcs_extension_for_wearable"), result -> {
                    if (result.isEmpty()) {
                        return;
                    }
                    // Stores the id and name in the backend and in mediaInfo, saves the name, and
                    // then notifies listeners so that they show the new device name.
                    this.deviceId = result.get(0).getId();
                    this.deviceName = result.get(0).getDisplayName();
                    mediaInfo.deviceId = this.deviceId;
                    mediaInfo.deviceName = this.deviceName;
                    MediaControlPreferences.setSavedPhoneName(deviceName);
                    notifyListeners();
                });
    }

    private void notifyListeners() {
        for (MediaStatusListener statusListener : stateListeners) {
            statusListener.onStatusChanged(mediaInfo);
        }
    }

    @Override
    public void sendNext() {
        callProvider("next");
    }

    @Override
    public void sendPrevious() {
        callProvider("prev");
    }

    /**
     * Does nothing for this backend. The same is true for sendCustomAction, sendVolume, sendSeekTo
     * and cancelResume.
     */
    @Override
    public void sendToggleMute() {
    }

    @Override
    public void sendCustomAction(String event, Bundle extras) {
    }

    @Override
    public void sendVolume(int state) {
    }

    @Override
    public void sendSeekTo(long position) {
    }

    /**
     * Asks the provider for the image bytes behind a token. It returns null if the call fails, if
     * the "bitmapArray" key is missing, or if BitmapFactory cannot decode the bytes.
     */
    public Bitmap getBitmapFromToken(String token) {
        Bundle bitmapBundle = callProviderWithArgs("get_bitmap_from_token", token, null);
        if (bitmapBundle != null) {
            byte[] bitmapArray = bitmapBundle.getByteArray("bitmapArray");
            if (bitmapArray != null) {
                return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            }
        }
        return null;
    }

    /**
     * Merges a pushed bundle into mediaInfo and notifies all listeners at once. Unlike
     * attachTarget, it makes no provider call.
     */
    public void updateFromBundle(Bundle extras) {
        if (mediaInfo == null) {
            mediaInfo = new WcsMediaControlInfo();
        }
        mediaInfo.updateFromBundle(extras);
        notifyListeners();
    }

    /**
     * Updates the existing object when there is one, so references that listeners already hold see
     * the new values.
     */
    private void updateMediaInfo(Bundle result) {
        if (mediaInfo == null) {
            mediaInfo = new WcsMediaControlInfo(result, deviceId, deviceName);
        } else {
            mediaInfo.updateFromBundle(result);
        }
    }

    @Override
    public void cancelResume() {
    }

    @Override
    public void sendVolumeDown() {
        callProvider("volume_down");
    }

    /**
     * Fetches the session on a worker, then handles the result in the callback.
     */
    @Override
    public void attachTarget(MediaStatusListener listener) {
        taskRunner.executeAsync(() -> {
            return callProvider("get_wcs_media_session");
        }, result -> {
            // If the provider call fails, a given listener gets a fresh info with null session
            // data and control state INVALID, and the shared mediaInfo is not touched. With no
            // listener, all listeners get the unchanged mediaInfo.
            if (result == null) {
                if (listener != null) {
                    listener.onStatusChanged(new WcsMediaControlInfo(null, deviceId, deviceName));
                    return;
                }
                notifyListeners();
                return;
            }
            // On success the result is merged into mediaInfo. Only the given listener is called;
            // without one, all listeners are called.
            updateMediaInfo(result);
            if (listener != null) {
                listener.onStatusChanged(mediaInfo);
                return;
            }
            notifyListeners();
        });
    }

    @Override
    public void updateTargetActions(MediaStatusListener listener, boolean force, int... requestedInfoTypes) {
        // Ignores force and the requested types and does a full refetch. updateTargetControls does
        // the same.
        attachTarget(listener);
    }

    @Override
    public void updateTargetControls(MediaStatusListener listener, int... requestedInfoTypes) {
        attachTarget(listener);
    }

    @Override
    public void sendVolumeUp() {
        callProvider("volume_up");
    }

    @Override
    public void onReset() {
        // A reset is handled the same way as going idle.
        onIdle();
    }

    @Override
    public void onActive() {
        WcsProviderHelper.INSTANCE.onWcsControlBackendStarted(context);
        // The listener passed here ignores its argument and calls notifyListeners, so the fetched
        // session reaches every registered listener.
        attachTarget(status -> notifyListeners());
        // The device node is looked up only while no name is known. After one successful lookup,
        // later onActive calls skip it.
        if (TextUtils.isEmpty(deviceName)) {
            fetchDataNodes();
        }
        idle = false;
    }

    @Override
    public void onIdle() {
        // Reports the stop only after an active period. Repeated onIdle or onReset calls do not
        // report it again.
        if (!idle) {
            WcsProviderHelper.INSTANCE.onWcsControlBackendStopped(context);
        }
        idle = true;
    }

    @Override
    public void sendPause() {
        callProvider("pause");
    }

    @Override
    public void sendPlay() {
        callProvider("play");
    }

    @Override
    public void sendResume(Runnable runnable) {
        // The runnable runs right away on the calling thread, after sendPlay. It is not posted to
        // the handler.
        sendPlay();
        if (runnable != null) {
            runnable.run();
        }
    }
}

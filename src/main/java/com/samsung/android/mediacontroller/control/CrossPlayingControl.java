/*
 * Pauses media on one control target, local or remote, when playback starts elsewhere, unless the
 * block list exempts the playing app. pauseOthersOnPlay looks up the backend for the given type
 * and asks it for its current status. pauseCrossPlaying then inspects that status and sends a
 * pause through the same backend.
 */
package com.samsung.android.mediacontroller.control;

import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager;
import com.samsung.android.mediacontroller.backend.local.LocalMediaController;
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider;

public class CrossPlayingControl {

    private static final String TAG = "CrossPlayingControl";

    /**
     * Returns at once when there is no status. The exemption holds only when the target app is
     * listed under do_not_pause for its target kind and is also the app asking to play; an exempt
     * app is still paused when a different package starts playing.
     */
    private static void pauseCrossPlaying(final MediaControlBackend backend, final BlockPackageManager blockPackageManager,
                                          String playRequestPackage, MediaControlStatus status) {
        if (status == null) {
            return;
        }

        final MediaSessionData data = status.getSessionData();
        final MediaAppInfo appInfo = status.getAppInfo();

        if (appInfo != null && blockPackageManager.isExceptionPackage("do_not_pause", appInfo.appPackageName,
                status.getTargetType() == ControlTargetType.LOCAL) && TextUtils.equals(playRequestPackage, appInfo.appPackageName)) {

            Log.i(TAG, "req : " + playRequestPackage + "/ target : " + appInfo.appPackageName + " --> block");
            return;
        }

        if (data != null && data.isPlaying()) {
            Log.i(TAG, "req : " + playRequestPackage + "/ target : " + appInfo + " --> pause");
            // The stop goes through sendPause on the same backend that reported the status.
            backend.sendPause();
        }
    }

    /**
     * playingType names the target to pause, not the one starting playback. Types other than
     * REMOTE and LOCAL do nothing, and a missing local backend is logged and skipped.
     */
    public static void pauseOthersOnPlay(final BlockPackageManager blockPackageManager, String packageName, ControlTargetType playingType) {
        Log.d(TAG, "play from " + packageName + " --> pause " + playingType);

        switch (playingType) {
            case REMOTE:
                final MediaControlBackend remoteMediaControlBackend = RemoteBackendProvider.getInstance().getBackend();
                remoteMediaControlBackend.attachTarget(mediaControlStatus -> {
                    pauseCrossPlaying(remoteMediaControlBackend, blockPackageManager, packageName, mediaControlStatus);
                });
                break;
            case LOCAL:
                final MediaControlBackend localMediaControlBackend = LocalMediaController.getInstance().getBackend();
                if (localMediaControlBackend == null) {
                    Log.e(TAG, "wtf : localMediaControlBackend == null ");
                    return;
                }

                localMediaControlBackend.attachTarget(mediaControlStatus -> {
                    pauseCrossPlaying(localMediaControlBackend, blockPackageManager, packageName, mediaControlStatus);
                });
                break;
        }
    }

}

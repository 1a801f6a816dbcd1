/*
 * Confirms play and resume requests; since it is not seek-type, the executor's last checkResult
 * decides the outcome at timeout.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import android.text.TextUtils;

import com.samsung.android.mediacontroller.bixby.result.BixbyResult;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;

class PlayActionChecker extends MediaActionExecutor.ActionChecker {
    final MediaActionExecutor owner;

    PlayActionChecker(MediaActionExecutor executor) {
        executor.super();
        this.owner = executor;
    }

    /**
     * Needs an existing session that is playing and has a non-empty title, so playback that starts
     * before its metadata arrives keeps waiting.
     */
    @Override
    public boolean checkResult(MediaControlStatus mediaInfo) {
        return mediaInfo.getControlState() == ErrorType.SESSION_EXIST &&
                mediaInfo.getSessionData() != null && mediaInfo.getSessionData().isPlaying() &&
                !TextUtils.isEmpty(mediaInfo.getSessionData().getTitle());
    }

    @Override
    void execute(MediaControlBackend backend, MediaControlStatus mediaInfo) {
        MediaSessionData sessionData = mediaInfo.getSessionData();
        // Which backend call is made depends on whether a session already exists: sendResume(null)
        // without one, sendPlay with one.
        if (mediaInfo.getControlState() != ErrorType.SESSION_EXIST || sessionData == null) {
            backend.sendResume(null);
        } else {
            backend.sendPlay();
        }
    }

    /**
     * Unlike the base, failure reports MediaNotAvailable instead of MediaNotControllable; success
     * returns the current track.
     */
    @Override
    void finishCheck(boolean success, MediaControlStatus mediaInfo) {
        if (success) {
            owner.sendMediaResult(mediaInfo);
        } else {
            owner.finishWithResult(new BixbyResult("MediaNotAvailable"));
        }
    }
}

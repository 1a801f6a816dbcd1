/*
 * Handles both PAUSE_MUSIC and STOP_MUSIC by sending pause and waiting for the session to stop
 * reporting playback.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import com.samsung.android.mediacontroller.bixby.result.BixbyResult;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;

class StopActionChecker extends MediaActionExecutor.ActionChecker {
    final MediaActionExecutor owner;

    StopActionChecker(MediaActionExecutor executor) {
        executor.super();
        this.owner = executor;
    }

    @Override
    public boolean checkResult(MediaControlStatus mediaInfo) {
        // A vanished session also counts as stopped.
        return mediaInfo.getSessionData() == null || !(mediaInfo.getSessionData().isPlaying());
    }

    @Override
    void execute(MediaControlBackend backend, MediaControlStatus mediaInfo) {
        backend.sendPause();
    }

    @Override
    public void finishCheck(boolean success, MediaControlStatus mediaInfo) {
        if (success) {
            owner.finishWithResult(new BixbyResult(true));
        } else {
            owner.finishWithResult(new BixbyResult("MediaNotControllable"));
        }
    }
}

/*
 * Confirms PREVIOUS_SONG either by a rewind within the track or by a track change, measured
 * against the position and key that performAction recorded. As a seek-type checker, any status
 * update after the command counts as success at timeout.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;

class PreviousActionChecker extends MediaActionExecutor.ActionChecker {
    final MediaActionExecutor owner;

    PreviousActionChecker(MediaActionExecutor executor) {
        executor.super();
        this.owner = executor;
    }

    @Override
    public boolean checkResult(MediaControlStatus mediaInfo) {
        // Example: started at 42000, an update at 1500 passes as a rewind; one at 50000 on the
        // same track falls to isDifferentTrack and fails.
        if (mediaInfo.getSessionData() != null && mediaInfo.getSessionData().position < owner.startPosition) {
            owner.logger.info("Bixby action prev, but rewind to " + owner.lastTrackKey + " -> " + mediaInfo.getSessionData().position);
            return true;
        }
        return isDifferentTrack(mediaInfo);
    }

    @Override
    void execute(MediaControlBackend backend, MediaControlStatus mediaInfo) {
        // performAction already rejected a missing session for this action, so session data is
        // non-null here.
        if (mediaInfo.getSessionData().supportsSeekTo()) {
            backend.sendSeekTo(0);
        } else {
            owner.actionHandler.postDelayed(backend::sendPrevious, 250L);
        }
        // sendPrevious at 500 ms is posted in both branches, so without seek support it runs at
        // 250 ms and again at 500 ms.
        owner.actionHandler.postDelayed(backend::sendPrevious, 500L);

        if (mediaInfo.getSessionData() == null || !mediaInfo.getSessionData().isPlaying()) {
            owner.onPlaybackEnded();
        }
    }

    @Override
    boolean isSeekAction() {
        return true;
    }

}

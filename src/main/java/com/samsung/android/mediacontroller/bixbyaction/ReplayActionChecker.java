/*
 * Confirms REPLAY_CURRENT_SONG by playback position rather than track identity. As a seek-type
 * checker, it falls back at timeout to whether any status update arrived.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;

/**
 * Replay seeks to 0 when the session supports it. Otherwise it calls sendPrevious after 3000 ms
 * (timeoutMillis / 3).
 */
class ReplayActionChecker extends MediaActionExecutor.ActionChecker {
    final MediaActionExecutor owner;

    ReplayActionChecker(MediaActionExecutor executor) {
        executor.super();
        this.owner = executor;
    }

    @Override
    void execute(MediaControlBackend backend, MediaControlStatus mediaInfo) {
        // Session data is non-null because performAction rejects a missing session for this
        // action.
        if (mediaInfo.getSessionData().supportsSeekTo()) {
            backend.sendSeekTo(0);
            if (!mediaInfo.getSessionData().isPlaying()) {
                owner.onPlaybackEnded();
            }
        } else {
            owner.actionHandler.postDelayed(backend::sendPrevious, MediaActionExecutor.timeoutMillis / 3L);
        }
    }

    @Override
    public boolean checkResult(MediaControlStatus mediaInfo) {
        // Example: a playing session at 3200 ms passes; at 5000 ms, or while paused, it fails,
        // since the bound is strict.
        return mediaInfo.getSessionData() != null && mediaInfo.getSessionData().isPlaying() && mediaInfo.getSessionData().getPosition() < MediaActionExecutor.shortPositionMillis;
    }

    @Override
    boolean isSeekAction() {
        return true;
    }
}

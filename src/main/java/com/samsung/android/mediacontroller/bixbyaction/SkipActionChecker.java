/*
 * Checker for SKIP_SONG; as a seek-type checker it is also reported successful at timeout if any
 * status update followed the command.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;

import java.util.concurrent.TimeUnit;

/**
 * Skip calls sendNext and is confirmed by a track change or by a forward jump of more than 5 s.
 */
class SkipActionChecker extends MediaActionExecutor.ActionChecker {
    final MediaActionExecutor owner;

    SkipActionChecker(MediaActionExecutor executor) {
        executor.super();
        this.owner = executor;
    }

    @Override
    public boolean checkResult(MediaControlStatus mediaInfo) {
        // Example: with startPosition 30000, an update at 36000 passes; at 35000 it is not past
        // the margin and the track-key comparison decides.
        if (mediaInfo.getSessionData() != null && mediaInfo.getSessionData().position > (owner.startPosition + TimeUnit.SECONDS.toMillis(5))) {
            owner.logger.info("Bixby action prev, but maybe fast forward to " + owner.lastTrackKey + " -> " + mediaInfo.getSessionData().position);
            return true;
        }
        return isDifferentTrack(mediaInfo);
    }

    @Override
    void execute(MediaControlBackend backend, MediaControlStatus mediaInfo) {
        backend.sendNext();
        if (mediaInfo.getSessionData() == null || !mediaInfo.getSessionData().isPlaying()) {
            owner.onPlaybackEnded();
        }
    }

    @Override
    boolean isSeekAction() {
        return true;
    }
}

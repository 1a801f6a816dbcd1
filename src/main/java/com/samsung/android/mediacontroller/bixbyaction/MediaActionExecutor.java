/*
 * Carries out a playback action in three phases: pick a control backend, read its status, then
 * send the command and confirm it from later status updates. doAction asks ControlManagerSelector
 * for a backend, claims it with an active key and attaches a SessionDataCallback. That callback
 * retries on INVALID or unusable status, then either finishes with a reason string or calls
 * performAction. performAction picks an ActionChecker, subscribes mediaInfoListener and posts the
 * command; updates are tested until one passes or timeoutMillis expires. Fields such as
 * actionChecker, mediaInfo, checkResult, lastTrackKey and startPosition carry state between these
 * steps.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.samsung.android.mediacontroller.bixby.result.BixbyResult;
import com.samsung.android.mediacontroller.bixby.result.CurrentPlayingData;
import com.samsung.android.mediacontroller.bixby.result.MediaResult;
import com.samsung.android.mediacontroller.control.ControlManagerSelector;
import com.samsung.android.mediacontroller.backend.ControlBackendProvider;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.backend.local.LocalMediaController;
import com.samsung.android.mediacontroller.logging.Logger;

import java.util.concurrent.TimeUnit;

public class MediaActionExecutor extends ActionExecutor {

    final Logger logger = new Logger("MediaControlBixbyActionExecutor");

    private ControlBackendProvider mediaManager = null;
    private MediaControlStatus mediaInfo = null;
    private ActionInfo actionInfo = null;
    /**
     * Base for per-action checkers: execute sends the command, checkResult judges one status
     * update, finishCheck maps the outcome to a reply. resolved is cleared just before execute and
     * set by every later status update.
     */
    abstract class ActionChecker {

        boolean resolved = false;

        abstract void execute(MediaControlBackend backend, MediaControlStatus mediaInfo);

        abstract boolean checkResult(MediaControlStatus mediaInfo);

        /**
         * Default reply: current track and app on success, MediaNotControllable otherwise; the
         * play and stop checkers override it.
         */
        void finishCheck(boolean success, MediaControlStatus mediaInfo) {
            if (success) {
                sendMediaResult(mediaInfo);
            } else {
                finishWithResult(new BixbyResult("MediaNotControllable"));
            }
        }

        boolean isDifferentTrack(MediaControlStatus mediaInfo) {
            // By operator precedence this returns false when session data is missing, or when a
            // key was recorded and the state is not SESSION_EXIST; otherwise any key differing
            // from lastTrackKey counts as a change.
            if (!TextUtils.isEmpty(lastTrackKey) && mediaInfo.getControlState() != ErrorType.SESSION_EXIST || mediaInfo.getSessionData() == null) {
                return false;
            }
            // The key is title, artist and media id concatenated; "Song", "Band" and "7" give
            // "SongBand7".
            String trackKey = mediaInfo.getSessionData().getTitle() + mediaInfo.getSessionData().getArtist() + mediaInfo.getMediaId();
            return !TextUtils.equals(lastTrackKey, trackKey);
        }

        /**
         * Base answer false makes finishIfChecked use the last checkResult; seek-type checkers
         * return true and are judged by resolved.
         */
        boolean isSeekAction() {
            return false;
        }
    }

    /**
     * Track key and position read before the command; later updates are compared with them.
     * startPosition stays -1 until a session is read.
     */
    String lastTrackKey = "";
    long startPosition = -1;
    /**
     * 5000 ms; replay is confirmed once playback is below this position.
     */
    static final long shortPositionMillis = TimeUnit.SECONDS.toMillis(5);
    private ActionChecker actionChecker = null;
    /**
     * Outcome of the latest tested status update; reset to false in performAction.
     */
    private boolean checkResult = false;
    /**
     * Counts INVALID-status retries across all attempts of one doAction, capped at three.
     */
    private int retryCount = 0;

    final Handler actionHandler = new Handler(Looper.getMainLooper());

    // Kept as one instance so the pending check can be removed again
    private final Runnable finishCheckRunnable = this::finishIfChecked;

    /**
     * 9000 ms: how long performAction waits for a confirming update before finishIfChecked decides
     * from what was seen.
     */
    static final long timeoutMillis = TimeUnit.SECONDS.toMillis(6 + 3);

    /**
     * Reached from the listener when a check passes or from the timeout post; the finished guard
     * makes the later one a no-op, and removing the runnable drops a pending timeout after an
     * early success.
     */
    private void finishIfChecked() {

        if (finished) {
            return;
        }
        stopController();
        actionHandler.removeCallbacks(finishCheckRunnable);

        ActionChecker checker = actionChecker;
        // Seek-type checkers succeed at timeout if any update arrived after the command, even a
        // failing one; the others need the last update to have passed.
        final boolean checkResult = checker.isSeekAction() ? checker.resolved : MediaActionExecutor.this.checkResult;

        checker.finishCheck(checkResult, mediaInfo);

        logger.debug("Bixby action -> unsubscribeActiveMediaSession");
    }

    final void onPlaybackEnded() {

    }

    /**
     * Updates arriving before a checker exists are ignored; a passing update ends the action at
     * once, a failing one only records state for the timeout.
     */
    private final MediaStatusListener mediaInfoListener = mediaControlInfo -> {
        logger.debug("on mediaControlInfo changed : " + mediaControlInfo);
        final ActionChecker checker = actionChecker;
        if (checker != null) {
            mediaInfo = mediaControlInfo;
            checkResult = checker.checkResult(mediaControlInfo);
            checker.resolved = true;
            logger.debug("checkResult : " + checkResult);
            if (checkResult) {
                finishIfChecked();
            }
        }
    };

    /**
     * Runs once status is known executable. Play or resume while playing ends with
     * MediaAlreadyPlay; other actions record the starting key and position and end with
     * NoMediaExists without a session. NONE gets no checker and ends with MediaNotControllable.
     */
    private void performAction(ActionInfo info, MediaControlBackend backend, MediaControlStatus mediaInfo) {
        logger.debug("doActionInternal : action : " + info.action + " / " + backend + "/\n" + mediaInfo );
        this.mediaInfo = mediaInfo;
        checkResult = false;
        switch (info.action) {
            case RESUME_MUSIC:
                if (mediaInfo.getControlState() == ErrorType.SESSION_EXIST && mediaInfo.getSessionData() != null && mediaInfo.getSessionData().isPlaying()) {
                    stopController();
                    finishWithResult(new BixbyResult("MediaAlreadyPlay"));
                    return;
                }
                break;
            case PLAY_MUSIC:
                if (mediaInfo.getControlState() == ErrorType.SESSION_EXIST && mediaInfo.getSessionData() != null && mediaInfo.getSessionData().isPlaying()) {
                    stopController();
                    finishWithResult(new BixbyResult("MediaAlreadyPlay"));
                    return;
                }
                break;
            case NONE:
            case PAUSE_MUSIC:
            case STOP_MUSIC:
            case SKIP_SONG:
            case PREVIOUS_SONG:
            case REPLAY_CURRENT_SONG:
                MediaSessionData initialSession = mediaInfo.getSessionData();
                if (initialSession != null) {
                    lastTrackKey =  mediaInfo.getSessionData().getTitle() + mediaInfo.getSessionData().getArtist() + mediaInfo.getMediaId();
                    startPosition = mediaInfo.getSessionData().getPosition();
                }
                if (mediaInfo.getControlState() != ErrorType.SESSION_EXIST || mediaInfo.getSessionData() == null) {
                    logger.warn("Bixby action -> no session exist");
                    stopController();
                    finishWithResult(new BixbyResult("NoMediaExists"));
                    return;
                }
                break;
        }

        logger.debug("Bixby action -> prepare action checker");

        switch (info.action) {
            case PLAY_MUSIC:
            case RESUME_MUSIC:
                actionChecker = new PlayActionChecker(this);
                break;
            case PAUSE_MUSIC:
            case STOP_MUSIC:
                actionChecker = new StopActionChecker(this);
                break;
            case PREVIOUS_SONG:
                actionChecker = new PreviousActionChecker(this);
                break;
            case SKIP_SONG:
                actionChecker = new SkipActionChecker(this);
                break;
            case REPLAY_CURRENT_SONG:
                actionChecker = new ReplayActionChecker(this);
                break;
            case NONE:
                break;
        }

        if (actionChecker == null) {
            stopController();
            finishWithResult(new BixbyResult("MediaNotControllable"));
            return;
        }

        logger.debug("Bixby action -> subscribeToActiveMediaSession for check result");
        // Subscribed before the command is posted so the update it triggers is not missed.
        mediaManager.getBackend().addStateListener(mediaInfoListener);

        actionHandler.post(() ->  {
            logger.debug("Bixby action executed");
            // Cleared here, after subscription, so only updates following this point count for
            // seek-type checkers.
            actionChecker.resolved = false;
            actionChecker.execute(backend, mediaInfo);
        });

        actionHandler.postDelayed(finishCheckRunnable, timeoutMillis);
    }

    /**
     * Second filter, reached only when getNotExecutableReason found nothing. Unavailable backends
     * give MediaNotAvailable; previous and skip need that control advertised, replay needs seek or
     * previous support, NONE gives MediaNotControllable. Empty means proceed.
     */
    private String getFailureReason(MediaControlStatus mediaInfo) {
        MediaSessionData sessionData = mediaInfo.getSessionData();
        if (mediaInfo.getControlState() == ErrorType.NOT_CONNECTED || mediaInfo.getControlState() == ErrorType.NO_MEDIA_APPS || mediaInfo.getControlState() == ErrorType.INVALID) {
            logger.warn("can not execute. reason : " + mediaInfo.getControlState());
            return "MediaNotAvailable";
        }
        switch (actionInfo.action) {
            case PLAY_MUSIC:
            case RESUME_MUSIC:
                return "";
            case PREVIOUS_SONG:
                if (sessionData != null && sessionData.supportsPrevious()) {
                    return "";
                }
                return "MediaNotControllable";
            case STOP_MUSIC:
            case PAUSE_MUSIC:
                return "";
            case SKIP_SONG:
                if (sessionData != null && sessionData.supportsNext()) {
                    return "";
                }
                return "MediaNotControllable";
            case REPLAY_CURRENT_SONG:
                if (sessionData == null) {
                    return "NoMediaExists";
                } else if (sessionData.supportsSeekTo() || sessionData.supportsPrevious()) {
                    return "";
                }
                return "MediaNotControllable";
            case NONE:
                break;
        }
        return "MediaNotControllable";
    }

    /**
     * First filter, in this order: NOT_CONNECTED or INVALID give MediaNotControllable,
     * NO_MEDIA_APPS gives MediaNotAvailable, no session gives NoMediaExists except for play and
     * resume, playing blocks play and resume, other controls need playback. Example: PAUSE_MUSIC
     * on a paused session returns NoMediaExists.
     */
    private String getNotExecutableReason(MediaControlStatus mediaInfo) {
        final ErrorType errorType = mediaInfo.getControlState();
        if (errorType == ErrorType.NOT_CONNECTED || errorType == ErrorType.INVALID) {
            return "MediaNotControllable";
        }
        if (errorType == ErrorType.NO_MEDIA_APPS) {
            return "MediaNotAvailable";
        }
        if (actionInfo.action != ActionType.PLAY_MUSIC && actionInfo.action != ActionType.RESUME_MUSIC && mediaInfo.getSessionData() == null) {
            return "NoMediaExists";
        }
        MediaSessionData sessionData = mediaInfo.getSessionData();
        switch (actionInfo.action) {
            case RESUME_MUSIC:
                if (sessionData != null && sessionData.isPlaying()) {
                    return "MediaAlreadyPlay";
                }
                return "";
            case PLAY_MUSIC:
                if (sessionData != null && sessionData.isPlaying()) {
                    return "MediaAlreadyPlay";
                }
                return "";
            case PREVIOUS_SONG:
            case SKIP_SONG:
            case PAUSE_MUSIC:
            case STOP_MUSIC:
                if (sessionData == null || !(sessionData.isPlaying())) {
                    return "NoMediaExists";
                } else {
                    return "";
                }
            case REPLAY_CURRENT_SONG:
                if (sessionData == null || !(sessionData.isPlaying())) {
                    return "NoMediaExists";
                } else {
                    return "";
                }
            default:
                return "MediaNotControllable";
        }
    }

    /**
     * Each attempt attaches a new callback, which acts on the first status it gets only.
     */
    private void requestMediaSession(ActionInfo info, final int attempt) {
        logger.debug("getMediaSessionDataAndAction " + info + " / retry " + attempt);

        mediaManager.getBackend().attachTarget(new SessionDataCallback(info, attempt));
    }

    /**
     * Single-use status reader; active drops on the first call so later pushes to the same
     * instance do nothing.
     */
    private final class SessionDataCallback implements MediaStatusListener {
        public boolean active = true;

        public ActionInfo actionInfo;
        public int attempt;

        public SessionDataCallback(ActionInfo info, int attempt) {
            actionInfo = info;
            this.attempt = attempt;
        }

        @Override
        public void onStatusChanged(MediaControlStatus data) {
            if (!active) {
                return;
            }
            active = false;
            // INVALID is retried with attempt reset to 0 after 500, 1500 and 2500 ms; a fourth
            // INVALID falls through to the normal checks.
            if (data.getControlState() == ErrorType.INVALID && retryCount < 3) {
                logger.warn("invalidRetry " + retryCount);
                actionHandler.postDelayed(() -> requestMediaSession(actionInfo, 0), (retryCount * 1000L) + 500);
                retryCount++;
                return;
            }
            String reason = getNotExecutableReason(data);
            // Other objections are retried at 750 ms after attempt 0 and 1000 ms after attempt 1;
            // on attempt 2 the reason is final. A NOT_CONNECTED target is released and replaced by
            // the local controller first.
            if (attempt <= 1 && !TextUtils.isEmpty(reason)) {
                if (data.getControlState() == ErrorType.NOT_CONNECTED) {
                    logger.warn("selected device status is NOT_CONNECTED " + data);
                    stopController();
                    mediaManager = LocalMediaController.getInstance();
                    logger.debug("selected manager " + mediaManager.getTargetType());
                }
                actionHandler.postDelayed(() ->requestMediaSession(actionInfo, attempt + 1), (attempt * 250L) + 750);
                active = false;
                return;
            }
            if (!TextUtils.isEmpty(reason)) {
                logger.warn("action " + actionInfo + " not executable : " + reason);
            } else {
                // Consulted only when the first filter had no objection, so a not-executable
                // reason is never overwritten.
                reason = getFailureReason(data);
            }

            if (!TextUtils.isEmpty(reason)) {
                logger.warn("action " + actionInfo + " failed reason : " + reason);
                stopController();
                finishWithResult(new BixbyResult(reason));
                return;
            }

            // Uses the current mediaManager, which may be the local controller after a
            // NOT_CONNECTED switch.
            performAction(actionInfo, mediaManager.getBackend(), data);
        }

    }

    @Override
    void doAction(Context ctx, final ActionInfo info) {
        logger.info("doAction " + info);

        actionInfo = info;
        retryCount = 0;
        ControlManagerSelector.getInstance().select(manager -> {
            mediaManager = manager;
            logger.debug("selected manager " + mediaManager.getTargetType());

            mediaManager.getBackend().addActiveKey(logger.getTag() + hashCode());
            requestMediaSession(actionInfo, 0);
        });
    }

    /**
     * Fills only the title, artist and app fields that are present, and stops the controller
     * before replying.
     */
    final void sendMediaResult(MediaControlStatus mediaInfo) {
        logger.info("sendMediaResult " + mediaInfo);

        final MediaResult mediaResult = new MediaResult();

        MediaSessionData mediaSessionData = mediaInfo.getSessionData();
        if (mediaSessionData != null) {
            mediaResult.currentPlaying.title = mediaSessionData.getTitle();
            mediaResult.currentPlaying.artist = mediaSessionData.getArtist();
        }

        MediaAppInfo appInfo = mediaInfo.getAppInfo();
        if (appInfo != null) {
            CurrentPlayingData currentPlaying = mediaResult.currentPlaying;
            currentPlaying.activityName = appInfo.applicationLabel;
            currentPlaying.packageName = appInfo.appPackageName;
        }
        stopController();
        finishWithMediaResult(mediaResult);
    }

    /**
     * Undoes performAction's subscription and doAction's active key; the null check covers calls
     * before a backend is selected.
     */
    private void stopController() {
        logger.debug("stopController");
        if (mediaManager != null) {
            mediaManager.getBackend().removeStateListener(mediaInfoListener);
            mediaManager.getBackend().stopKey(logger.getTag() + hashCode());
        }
    }
}

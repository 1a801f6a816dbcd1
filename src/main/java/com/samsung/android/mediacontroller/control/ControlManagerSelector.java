/*
 * Picks which media control backend (the WCS session manager, the local controller or the remote
 * provider) should receive user commands, and reports the choice through a CompleteCallback.
 * select and selectIfNeeded reuse the cached selectedManager while it still reports a playing
 * session. Otherwise startSelection asks the WCS backend which target is active, falls back to
 * selectByConditions, which queries local and remote together, and finally to
 * selectWithLastUsedType, which reads the stored preference. Each successful path ends in
 * notifySelected, which updates the shared selectedManager before invoking the callback. On
 * stand-alone devices every path resolves to the local controller.
 */
package com.samsung.android.mediacontroller.control;

import android.text.TextUtils;

import com.samsung.android.mediacontroller.common.CompleteCallback;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.backend.ControlBackendProvider;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.local.LocalMediaController;
import com.samsung.android.mediacontroller.h.DeviceProfile;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.remote.RemoteBackendProvider;
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager;
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ControlManagerSelector {
    /**
     * Last backend handed to a callback, read by selectIfNeeded to skip a new selection; null
     * until the first selection completes.
     */
    public ControlBackendProvider selectedManager = null;
    private final Logger log = new Logger("ControlManagerSelector");
    public WcsMediaSessionManager wcsManager;
    public LocalMediaController localManager;
    /**
     * Left null on stand-alone devices; each selection path checks isStandAlone before it can
     * reach this field.
     */
    public RemoteBackendProvider remoteManager;

    public static ControlManagerSelector getInstance() {
        return ControlManagerSelectorHolder.INSTANCE;
    }

    /**
     * Maps a target type to its backend singleton; a type outside WCS, REMOTE and LOCAL yields
     * null. Unlike the instance fields, this returns the remote provider even on stand-alone
     * devices.
     */
    public static ControlBackendProvider getManagerByType(ControlTargetType type) {
        switch (type) {
            case WCS:
                return WcsMediaSessionManager.getInstance();
            case REMOTE:
                return RemoteBackendProvider.getInstance();
            case LOCAL:
                return LocalMediaController.getInstance();
        }

        return null;
    }

    /**
     * public method
     */
    public void select(CompleteCallback<ControlBackendProvider> callback) {
        selectIfNeeded(false, callback);
    }

    /**
     * The cached backend is reused only when its current status is SESSION_EXIST and its session
     * is playing. A paused session, a missing status or no earlier selection all trigger a full
     * selection, and a reused backend is returned even if needWcs differs from the earlier call.
     */
    public void selectIfNeeded(boolean needWcs, CompleteCallback<ControlBackendProvider> callback) {
        if (selectedManager != null && selectedManager.getCurrentStatus() != null &&
                selectedManager.getCurrentStatus().getControlState() == ErrorType.SESSION_EXIST &&
                selectedManager.getCurrentStatus().getSessionData().isPlaying()) {
            log.verbose("already selected " + selectedManager);
            callback.onComplete(selectedManager);
        } else {
            startSelection(needWcs, callback);
        }
    }

    /**
     * private method
     */
    private void startSelection(boolean needWcs, CompleteCallback<ControlBackendProvider> callback) {
        log.verbose("startSelectControlManager");

        if (DeviceProfile.INSTANCE.isStandAlone()) {
            notifySelected(localManager, callback);
            return;
        }

        // The rest of the choice is made inside the listener passed to attachTarget, so callback
        // is invoked from there rather than directly by this method.
        wcsManager.getControlBackend().attachTarget(mediaControlInfo -> {
            if (mediaControlInfo == null) {
                log.verbose("WCS MediaControlInfo is null");
                selectByConditions(callback);
            } else {
                MediaSessionData mediaSessionData = mediaControlInfo.getSessionData();
                // A WCS report with no session data or an empty title counts as no active media,
                // so the direct local and remote checks decide.
                if (mediaSessionData == null || TextUtils.isEmpty(mediaSessionData.getTitle())) {
                    selectByConditions(callback);
                } else if (needWcs) {
                    log.info("WCS selected");
                    notifySelected(wcsManager, callback);
                } else {
                    switch (mediaControlInfo.getTargetType()) {
                        case LOCAL:
                            // The local choice is delivered only once the local controller reports
                            // ready through runWhenReady.
                            localManager.runWhenReady(() -> {
                                log.debug("Local selected");
                                notifySelected(localManager, callback);
                            });
                            try {
                                // Remote state is refreshed while a local target is chosen, except
                                // in the mode without a phone connection.
                                if (!DeviceProfile.INSTANCE.isWithoutPhoneConnectionMode()) {
                                    RemoteBackendProvider.getInstance().refresh();
                                }
                            } catch (Exception e) {
                                // a failed remote refresh does not affect the selection
                            }
                            break;
                        case REMOTE:
                            log.debug("Remote selected");
                            notifySelected(remoteManager, callback);
                            break;
                        // Any other reported target type, such as WCS itself, falls back to
                        // checking local and remote directly.
                        default:
                            selectByConditions(callback);
                    }
                }
            }
        });
    }

    /**
     * Stores the choice before invoking the callback, so code reached from the callback already
     * sees the new selectedManager.
     */
    private void notifySelected(ControlBackendProvider selected, CompleteCallback<ControlBackendProvider> callback) {
        log.info("selected : " + selected.getTargetType());
        selectedManager = selected;
        callback.onComplete(selected);
    }

    private void selectByConditions(CompleteCallback<ControlBackendProvider> callback) {
        log.verbose("checkConditions");

        if (DeviceProfile.INSTANCE.isStandAlone()) {
            notifySelected(localManager, callback);
            return;
        }

        // The latch counts one reply from each backend; results[0] holds the local status and
        // results[1] the remote one.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        final MediaControlStatus[] results = new MediaControlStatus[2];

        // local first
        localManager.getBackend().attachTarget(mediaControlStatus -> {
            results[0] = mediaControlStatus;
            countDownLatch.countDown();
        });

        //remote later
        remoteManager.getBackend().attachTarget(mediaControlStatus -> {
            results[1] = mediaControlStatus;
            countDownLatch.countDown();
        });

        try {
            // If 10 seconds pass first, the decision continues with whatever has arrived, and a
            // backend that never replied stays null. An interruption skips the comparison and uses
            // the stored type.
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            selectWithLastUsedType(callback);
            return;
        }

        final MediaControlStatus localStatus = results[0];
        final MediaControlStatus remoteStatus = results[1];

        log.info("checkConditions null check : local " + (localStatus == null) + " / remote : " + (remoteStatus == null));

        // Order of decision: a lone reply wins; no replies defer to the stored type; when both
        // have a session, a playing remote beats a playing local and neither playing defers to the
        // stored type; a session only on remote picks remote; otherwise local. Example: remote
        // SESSION_EXIST paused and local SESSION_EXIST playing selects local.
        if (remoteStatus == null && localStatus != null) {
            notifySelected(localManager, callback);
        } else if (localStatus == null && remoteStatus != null) {
            notifySelected(remoteManager, callback);
        } else if (remoteStatus == null && localStatus == null) {
            selectWithLastUsedType(callback);
        } else if (remoteStatus.getControlState() == ErrorType.SESSION_EXIST && localStatus.getControlState() == ErrorType.SESSION_EXIST) {
            if (remoteStatus.getSessionData().isPlaying()) {
                notifySelected(remoteManager, callback);
            } else if (localStatus.getSessionData().isPlaying()) {
                notifySelected(localManager, callback);
            } else {
                selectWithLastUsedType(callback);
            }
        } else if (remoteStatus.getControlState() == ErrorType.SESSION_EXIST && localStatus.getControlState() != ErrorType.SESSION_EXIST) {
            notifySelected(remoteManager, callback);
        } else if (remoteStatus.getControlState() != ErrorType.SESSION_EXIST) {
            notifySelected(localManager, callback);
        } else {
            selectWithLastUsedType(callback);
        }
    }

    private void selectWithLastUsedType(CompleteCallback<ControlBackendProvider> callback) {
        // Reads the last stored target type; stand-alone devices always use LOCAL because
        // remoteManager is null there.
        ControlTargetType type = MediaControlPreferences.getCurrentControlTargetType();
        if (DeviceProfile.INSTANCE.isStandAlone()) {
            type = ControlTargetType.LOCAL;
        }
        log.info("selectWithLastUsedType --> type :  " + type);

        // Only REMOTE and LOCAL notify; for any other stored type no backend is chosen and
        // callback is not invoked.
        switch (type) {
            case REMOTE:
                notifySelected(remoteManager, callback);
                break;
            case LOCAL:
                notifySelected(localManager, callback);
                break;
        }
    }

    /**
     * The holder defers creating the singleton until getInstance first loads this class, and class
     * initialization runs that creation once.
     */
    private static class ControlManagerSelectorHolder {
        private static final ControlManagerSelector INSTANCE = new ControlManagerSelector();
    }

    /**
     * Backend singletons are captured once at creation; the stand-alone check here is why
     * remoteManager can be null.
     */
    private ControlManagerSelector() {
        wcsManager = WcsMediaSessionManager.getInstance();
        localManager = LocalMediaController.getInstance();
        if (!DeviceProfile.INSTANCE.isStandAlone()) {
            remoteManager = RemoteBackendProvider.getInstance();
        }
    }
}

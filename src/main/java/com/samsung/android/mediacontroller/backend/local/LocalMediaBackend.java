/*
 * Controls media playing on the watch through an Android MediaController plus the audio and
 * notification services, and reports state to status listeners as a reused LocalMediaControlInfo
 * snapshot. Session callbacks, active-session changes and the volume, output-device and DND
 * broadcasts all go through notifyChanged. That cancels any pending resume timeout and posts
 * refreshRunnable on the main-looper handler, which rebuilds the snapshot through
 * getCurrentMediaInfo and fetchMediaInfo. onActive and onIdle pair registration with
 * unregistration, and the listening flag stops onActive from repeating its work. With no
 * controller, play turns into a resume attempt: a PLAY key goes to the selected app and a timeout
 * is armed that reports failure and may open the app.
 */
package com.samsung.android.mediacontroller.backend.local;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.wear.activity.ConfirmationActivity;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.control.CrossPlayingControl;
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager;
import com.samsung.android.mediacontroller.backend.CustomActionInfo;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.backend.PlaybackStateListener;
import com.samsung.android.mediacontroller.common.Config;
import com.samsung.android.mediacontroller.common.Constants;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.local.localsession.MediaAppDetails;
import com.samsung.android.mediacontroller.i.AudioUtil;
import com.samsung.android.mediacontroller.i.DndUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import com.samsung.android.sem.SemMembers;

public class LocalMediaBackend extends MediaControlBackend {
    private final Logger logger = new Logger("LocalMediaControlBackend");
    private final MediaSessionManager sessionManager;

    /**
     * The session being controlled. It is null when no session is bound; transport methods then
     * return early and play falls back to resumePlayback. It is set by the constructor and
     * setController, and cleared by onSessionDestroyed or by an empty active-session list.
     */
    public MediaController controller;
    /**
     * Cached snapshot, created lazily by buildMediaInfo. fetchMediaInfo returns the instance it is
     * given, so every refresh mutates this same object and listeners receive it each time.
     */
    LocalMediaControlInfo currentInfo = null;

    private final NotificationManager notificationManager;
    private final AudioManager audioManager;
    private final Runnable sessionEndCallback;

    /**
     * App that receives resume broadcasts, drives the poor-resume and permission checks, and
     * supplies app info when there is no controller. It is set from the controller's package in
     * setController and onActive, or by setSelectedMediaApp, and cleared by onReset.
     */
    private MediaAppDetails selectedApp = null;
    /**
     * Posted by resumePlayback and removed by notifyChanged, onIdle, onReset and
     * clearResumePlaybackTimeOutCallback. It therefore runs only if nothing calls notifyChanged
     * before its delay ends.
     */
    private final Runnable resumeTimeoutRunnable;
    /**
     * Caller's runnable for the current resume attempt. It runs when the timeout fires or when the
     * app is launched directly, and is dropped when active sessions change or the resume is
     * cancelled.
     */
    private Runnable resumeCallback = null;
    /**
     * 9000 ms; poor-resume apps wait a quarter of this, 2250 ms.
     */
    private static final long RESUME_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(9);
    /**
     * Compares against lastVolume but never assigns it. Only buildMediaInfo and fillVolumeInfo
     * update lastVolume, so the refresh this triggers records the new level.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume != lastVolume) {
                logger.info("mVolumeChangedReceiver : " + lastVolume + "->" + volume);
                notifyChanged();
            }
        }
    };
    private final Context context;
    /**
     * Unlike the volume receiver, this one stores lastDevice itself, because nothing else updates
     * it. Starting from -1, the first broadcast notifies whenever the reported device type differs
     * from -1.
     */
    private final BroadcastReceiver streamDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int deviceType = AudioUtil.getDeviceType(audioManager);
            if (deviceType != lastDevice) {
                logger.info("mStreamDeviceChangedReceiver : " + lastDevice + "->" + deviceType);
                lastDevice = deviceType;
                notifyChanged();
            }
        }
    };
    /**
     * Refreshes on every interruption-filter change without comparing, since isDnd is re-read on
     * each refresh.
     */
    private final BroadcastReceiver interruptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("mInterruptionFilterReceiver");
            notifyChanged();
        }
    };


    /**
     * Set true only when onActive registers controllerCallback on a non-null controller. Being
     * true while controller is null means the session was destroyed after registration, which
     * addActiveKey checks for.
     */
    private boolean listening = false;

    public LocalMediaBackend(final Context context, MediaController controller, final Runnable sessionEndCallback, LocalMediaController.LocalMediaListener listener) {
        // Refreshes, delayed key-ups and resume timeouts are all posted to this main-looper
        // handler.
        super(new Handler(context.getMainLooper()));
        this.context = context;
        this.controller = controller;
        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.sessionEndCallback = sessionEndCallback;
        // timeout
        resumeTimeoutRunnable = () -> {
            // Does nothing unless a resume is still pending. It first returns control to the
            // caller, then refreshes the snapshot to pick the message: the full-screen failure
            // when the control state is NO_MEDIA_APPS, otherwise a short toast. Finally it tries
            // to open the selected app, directly for poor-resume apps and otherwise through a deep
            // link 500 ms later.
            if (resumeCallback != null) {
                resumeCallback.run();
                // getCurrentMediaInfo refreshes currentInfo here, so the state is the one at
                // timeout time, not at request time.
                if (getCurrentMediaInfo().getControlState() == ErrorType.NO_MEDIA_APPS) {
                    showResumeFullToast();
                } else {
                    showResumeToast();
                }

                if (selectedApp != null) {
                    if (isPoorResumeEnabled()) {
                        launchSelectedApp();
                    } else {
                        // When fromPackage returns null nothing is launched; any failure is only
                        // printed.
                        handler.postDelayed(() -> {
                            try {
                                DeepLinkResolver deepLink = DeepLinkResolver.Companion.fromPackage(selectedApp.packageName);
                                logger.info("deeplink: " + deepLink);
                                if (deepLink != null) {
                                    Intent intent = deepLink.toIntent();
                                    // Limiting the intent to the selected package keeps the deep
                                    // link from resolving to another app.
                                    intent.setPackage(selectedApp.packageName);
                                    // FLAG_ACTIVITY_NEW_TASK is needed because activities are
                                    // started from a plain Context, which need not be an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 500);
                    }
                }
            }
        };

        initBlockManager(context);
    }

    /**
     * Returns true only when the selected app is under the "check_permission" exception key and
     * its storage permission is denied. The app's launcher activity is then opened instead of
     * sending a play broadcast. It returns false when the launch throws, which lets resumePlayback
     * fall back to the broadcast.
     */
    private boolean checkPermissionAndLaunch() {
        logger.debug("checkPermissionAndLaunchImmediately " + selectedApp);
        if (selectedApp != null && !TextUtils.isEmpty(selectedApp.packageName)) {
            if (isExceptionPackage("check_permission", selectedApp.packageName, true)) {
                String mediaPkg = selectedApp.packageName;
                if (StoragePermissionChecker.INSTANCE.isStoragePermissionDenied(context, mediaPkg)) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        Intent mediaIntent = pm.getLaunchIntentForPackage(mediaPkg);
                        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mediaIntent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a fresh snapshot with only audio and DND fields set, and updates lastVolume as a side
     * effect. fillVolumeInfo repeats the same reads on each refresh, but derives warningVolume
     * from the maximum volume instead of this constant.
     */
    private LocalMediaControlInfo buildMediaInfo() {
        LocalMediaControlInfo baseInstance = new LocalMediaControlInfo();
        boolean dnd = DndUtil.isDnd(notificationManager);
        boolean bluetooth = AudioUtil.isBluetoothOutput(audioManager);
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        baseInstance.currentVolume = lastVolume;
        baseInstance.maxVolume = maxVolume;
        baseInstance.isDnd = dnd;
        baseInstance.bluetoothOutput = bluetooth;
        if (bluetooth) {
            baseInstance.warningVolume = Constants.VOLUME_WARNING;
        } else {
            baseInstance.warningVolume = -1;
        }
        return baseInstance;
    }

    /**
     * Music-stream volume last read into a snapshot; -1 until the first build or refresh.
     */
    int lastVolume = -1;
    /**
     * Output device type last seen by streamDeviceReceiver; -1 until the first device broadcast.
     */
    int lastDevice = -1;


    /**
     * Fallback play path: sends a PLAY down/up pair through AudioManager, which leaves the target
     * to the system's media-key routing rather than selectedApp. It is used when no app is
     * selected, when no broadcast receiver matches, or when the broadcast throws.
     */
    private void sendPlayKeyViaAudio() {
        logger.info("sendMediaKeyEvent() mAudioManager : " + audioManager + "/" + KeyEvent.KEYCODE_MEDIA_PLAY);
        Optional.ofNullable(audioManager).ifPresent(am -> {
            logger.debug("dispatchMediaKeyEvent - DOWN " + KeyEvent.KEYCODE_MEDIA_PLAY);
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        });
        Optional.ofNullable(audioManager).ifPresent(am -> {
            logger.debug("dispatchMediaKeyEvent - UP " + KeyEvent.KEYCODE_MEDIA_PLAY);
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        });
    }


    /**
     * use currently selected
     */
    private LocalMediaControlInfo getCurrentMediaInfo() {
        logger.debug("fetchMediaInfo with current selected");

        // Creates the snapshot on first use, then refreshes it in place, so currentInfo keeps the
        // same identity across refreshes.
        if (currentInfo == null) {
            currentInfo = buildMediaInfo();
        }
        currentInfo = fetchMediaInfo(controller, currentInfo);
        // Only a playing session with known app info updates the last-media-app preference; paused
        // or sessionless states leave the stored value as it was.
        if (currentInfo.getSessionData() != null && currentInfo.getAppInfo() != null && currentInfo.getSessionData().isPlaying()) {
            LocalMediaPreferences.setLastMediaApp(currentInfo.getAppInfo().appPackageName);
        }
        return currentInfo;
    }

    /**
     * Key for the per-device unmute volume: the device type as a decimal string, or "0" when
     * audioManager is null.
     */
    private String getCurrentDeviceType() {
        return "" + Optional.ofNullable(audioManager)
                .map(SemMembers::semGetCurrentDeviceType)
                .orElse(0);
    }

    /**
     * True when the selected app is under the "poor_resume" exception key. Such apps get a
     * quarter-length resume timeout, and when it fires they are launched directly instead of
     * through a deep link.
     */
    private boolean isPoorResumeEnabled() {
        if (selectedApp != null && !TextUtils.isEmpty(selectedApp.packageName)) {
            if (isExceptionPackage("poor_resume", selectedApp.packageName, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the selected app's launcher activity only if a launch intent exists and resolves. It
     * returns silently without one, and exceptions are only printed.
     */
    private void launchSelectedApp() {
        if (selectedApp != null && !TextUtils.isEmpty(selectedApp.packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                Intent mediaIntent = pm.getLaunchIntentForPackage(selectedApp.packageName);
                if (mediaIntent == null) {
                    return;
                }
                mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (pm.resolveActivity(mediaIntent, 0) != null) {
                    context.startActivity(mediaIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Any notification cancels a pending resume timeout first, including ones from volume, device
     * or DND broadcasts, so the failure message and app launch do not follow. The refresh is
     * posted rather than run, so status listeners are called on the handler's thread.
     */
    private void notifyChanged() {
        handler.removeCallbacks(resumeTimeoutRunnable);
        handler.post(refreshRunnable);
    }

    /**
     * Passes only the state code to position listeners, synchronously and without a null check on
     * playbackState. Status listeners, by contrast, are reached through refreshRunnable.
     */
    private void notifyPlaybackState(PlaybackState playbackState) {
        for (PlaybackStateListener mPositionListener : positionListeners) {
            mPositionListener.onStateChanged(playbackState.getState());
        }
    }

    /**
     * Rebuilds the snapshot once and hands the same instance to each status listener.
     * notifyChanged posts it at once, and requestPlaybackState posts it after 100 ms.
     */
    private final Runnable refreshRunnable = () -> {
        LocalMediaControlInfo mediaInfo = getCurrentMediaInfo();
        for (MediaStatusListener mStateListener : stateListeners) {
            mStateListener.onStatusChanged(mediaInfo);
        }
    };


    /**
     * Two base-class flags choose among four paths. useForward turns "next" into fast-forward, and
     * useTransportControl chooses TransportControls over a key pair sent to the session. For
     * example, useForward=true with useTransportControl=false sends KEYCODE_MEDIA_FAST_FORWARD.
     */
    public void skipToNext() {
        if (controller == null) {
            return;
        }
        if (useForward) {
            if (useTransportControl) {
                controller.getTransportControls().fastForward();
                logger.info("getTransportControls().fastForward()");
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            }
        } else {
            if (useTransportControl) {
                controller.getTransportControls().skipToNext();
                logger.info("getTransportControls().skipToNext()");
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        }
    }

    /**
     * Mirrors skipToNext, with useRewind choosing rewind instead of previous.
     */
    public void skipToPrevious() {
        if (controller == null) {
            return;
        }
        if (useRewind) {
            if (useTransportControl) {
                controller.getTransportControls().rewind();
                logger.info("getTransportControls().rewind()");
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_REWIND);
            }
        } else {
            if (useTransportControl) {
                controller.getTransportControls().skipToPrevious();
                logger.info("getTransportControls().skipToPrevious()");
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        }
    }

    /**
     * Flags 0 sets the level without showing the system volume UI; the refresh that follows also
     * cancels a pending resume timeout.
     */
    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        notifyChanged();
    }

    /**
     * After the base class records the key, a backend that is listening but has no controller
     * treats the session as ended and runs sessionEndCallback.
     */
    @Override
    public void addActiveKey(String activeKey) {
        super.addActiveKey(activeKey);
        if (listening) {
            if (controller == null) {
                if (sessionEndCallback != null) {
                    sessionEndCallback.run();
                }
            }
        }
    }

    /**
     * Muting stores the current level for the current output device and sets the volume to 0; it
     * does not use the stream mute flag. Example: at level 7 a toggle saves 7 and sets 0, and the
     * next toggle at 0 restores 7. If nothing was saved for that device, the next toggle restores
     * 1.
     */
    public void toggleMute() {
        boolean isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int unMuteVolume = LocalMediaPreferences.getUnMuteVolume(getCurrentDeviceType());
        logger.info("toggleVolumeMute / isMute:" + isMute + " / current : " + current + " / unMuteVolume: " + unMuteVolume);
        // At volume 0 the stream is unmuted with AudioManager.ADJUST_UNMUTE when the stream is
        // muted. Otherwise the saved volume is restored, or 1 if none was saved.
        if (current == 0) {
            if (isMute) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                if (unMuteVolume == -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, unMuteVolume, 0);
                }
            }
        } else {
            LocalMediaPreferences.setUnMuteVolume(getCurrentDeviceType(), current);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        notifyChanged();
    }

    /**
     * Fills baseInstance, or a new snapshot, in place: volume info first, then session data read
     * from the controller. With a null controller the session data is cleared and only
     * selectedApp's info is kept. An exception while reading the session is logged, and the partly
     * filled snapshot is returned.
     */
    LocalMediaControlInfo fetchMediaInfo(MediaController controller, LocalMediaControlInfo baseInstance) {
        logger.debug("fetchMediaInfo with baseInstance : " + baseInstance);
        LocalMediaControlInfo withBase;
        if (baseInstance != null) {
            withBase = baseInstance;
        } else {
            withBase = buildMediaInfo();

        }
        // active is set true on every fetch, whatever the controller state.
        withBase.active = true;
        fillVolumeInfo(withBase);
        if (controller == null) {
            logger.debug("fetchMediaInfo -> MediaController is null");
            // The instance is reused, so clearing session data keeps a previous session's title
            // and state out of a sessionless snapshot.
            withBase.setMediaSessionData(null);
            if (selectedApp != null) {
                fillAppInfo(withBase, selectedApp);
            }
            return withBase;
        }
        logger.debug("fetchMediaInfo with " + controller.getPackageName());
        try {
            // A new MediaSessionData replaces the old one on every fetch, so fields not read below
            // do not carry over from the previous refresh.
            MediaSessionData sessionData = new MediaSessionData();
            withBase.setMediaSessionData(sessionData);
            MediaMetadata metaData = controller.getMetadata();
            if (metaData != null) {
                withBase.setMetadata(metaData);
                withBase.mediaId = metaData.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
                sessionData.songTitle = metaData.getString(MediaMetadata.METADATA_KEY_TITLE);
                sessionData.artistName = metaData.getString(MediaMetadata.METADATA_KEY_ARTIST);
                sessionData.albumArt = metaData.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                sessionData.duration = metaData.getLong(MediaMetadata.METADATA_KEY_DURATION);
                sessionData.displayTitle = metaData.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                sessionData.displaySubtitle = metaData.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
            }
            Bundle extras = controller.getExtras();
            if (extras != null) {
                // Wear reserve-slot extras for the next and previous buttons; each defaults to
                // false when absent.
                sessionData.reserveSpaceForNext = extras.getBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", false);
                sessionData.reserveSpaceForPrevious = extras.getBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", false);
            }
            PlaybackState playbackState = controller.getPlaybackState();
            if (playbackState != null) {
                sessionData.playbackState = playbackState.getState();
                sessionData.playbackStateActions = playbackState.getActions();
                sessionData.playbackSpeed = playbackState.getPlaybackSpeed();
                sessionData.lastPositionUpdateTime = System.currentTimeMillis();
                // When the base-class blockPosition flag is set, position is stored as -1 and the
                // positionIncreased check is skipped.
                if (!blockPosition) {
                    sessionData.position = playbackState.getPosition();
                    String fullMediaId = withBase.getFullMediaId();
                    if (sessionData.isPlaying()) {
                        // positionIncreased is computed only while playing, keyed by the
                        // snapshot's full media id.
                        sessionData.positionIncreased = checkPlaybackUpdate(fullMediaId, playbackState.getPosition(), true);
                    }
                } else {
                    sessionData.position = -1L;
                }
                // Custom actions and support flags are filled only when a playback state exists.
                fillCustomActions(controller, sessionData, playbackState);
                applySupportFlags(sessionData);
            }


            // App info comes from selectedApp when the package matches; otherwise a new
            // MediaAppDetails is built for the controller's package.
            updateAppInfo(withBase, controller.getPackageName());
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return withBase;
    }

    private void sendPlayPauseKeyEvent() {
        sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    /**
     * Sends a down/up pair to this session only, unlike sendMediaKey, which goes through
     * AudioManager. Nothing is sent without a controller.
     */
    private void sendControllerKeyEvent(int keyCode) {
        if (controller == null) {
            return;
        }
        logger.info("sendControllerKeyEvent " + keyCode);
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void sendMediaButtonBroadcast(Context context, KeyEvent keyEvent) {
        // Delivers the key event explicitly to each matching media-button receiver.
        Intent sendIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        sendIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // With an app selected, the query covers only that package; without one, every app with a
        // MEDIA_BUTTON receiver is targeted.
        if (selectedApp != null) {
            sendIntent.setPackage(selectedApp.packageName);
        }
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryBroadcastReceivers(sendIntent, 0);
        if (resolveInfo != null && !resolveInfo.isEmpty()) {
            try {
                for (ResolveInfo rInfo : resolveInfo) {
                    // Each receiver gets its own copy of the intent, so one receiver's component
                    // is never carried into the next.
                    Intent intent = new Intent(sendIntent);
                    ComponentName cn = new ComponentName(rInfo.activityInfo.applicationInfo.packageName, rInfo.activityInfo.name);
                    logger.debug("sendBR " + cn);
                    intent.setComponent(cn);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                logger.warn(e.getMessage());
                sendPlayKeyViaAudio();
            }
        } else {
            sendPlayKeyViaAudio();
        }
    }


    /**
     * Drops the caller's runnable without running it. Because hasCallbacks is false afterwards, a
     * later resumePlayback can start a new attempt.
     */
    public void clearResumePlaybackTimeOutCallback() {
        logger.debug("clearResumePlaybackTimeOutCallback()");
        handler.removeCallbacks(resumeTimeoutRunnable);
        resumeCallback = null;
    }

    /**
     * ADJUST_LOWER with flags 0 steps the level down one increment without UI, and volumeUp below
     * does the same with ADJUST_RAISE. Each refresh also cancels a pending resume timeout.
     */
    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, 0);
        notifyChanged();
    }

    /**
     * Sends the cached snapshot at once if one exists, then re-checks the controller. Only when
     * exactly one active session exists and it belongs to the controller's package is the callback
     * re-registered. Any other count or package runs sessionEndCallback. A fresh snapshot then
     * goes to the given listener, or to all listeners through notifyChanged when none is given.
     */
    @Override
    public void attachTarget(MediaStatusListener stateListener) {
        if (stateListener != null && currentInfo != null) {
            stateListener.onStatusChanged(currentInfo);
        }
        List<MediaController> controllers = sessionManager.getActiveSessions(null);
        if (controllers.size() == 1 && controller != null && TextUtils.equals(controllers.get(0).getPackageName(), controller.getPackageName())) {
            logger.debug("MediaSession count : 1 and same as prev");
            controller.registerCallback(controllerCallback);
            // Calling onMetadataChanged directly goes through notifyChanged, which queues a
            // refresh for every listener.
            controllerCallback.onMetadataChanged(controller.getMetadata());
        } else {
            logger.debug("MediaSession count : " + controllers.size() + " / or package changed run reloadCurrentActiveSession");
            if (sessionEndCallback != null) {
                sessionEndCallback.run();
            }
        }
        if (stateListener != null) {
            logger.verbose("getActiveMediaSession fetch - > notify");
            stateListener.onStatusChanged(getCurrentMediaInfo());
        } else {
            logger.verbose("getActiveMediaSession direct notify");
            notifyChanged();
        }
    }

    /**
     * force and infoTypes are ignored; an action update, like the control update below, is a full
     * re-attach.
     */
    @Override
    public void updateTargetActions(MediaStatusListener stateListener, boolean force, int... infoTypes) {
        attachTarget(stateListener);
    }

    @Override
    public void updateTargetControls(MediaStatusListener stateListener, int... infoTypes) {
        attachTarget(stateListener);
    }


    public void volumeUp() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, 0);
        notifyChanged();
    }

    /**
     * onIdle runs before the swap because it unregisters controllerCallback from whichever
     * controller is current; onActive then registers everything for the new one. A non-null
     * controller replaces selectedApp even if one was set through setSelectedMediaApp, and
     * recomputes the exception flags on the cached snapshot. A null controller leaves both
     * unchanged.
     */
    public void setController(MediaController controller) {
        logger.verbose("resetController");
        onIdle();
        this.controller = controller;
        if (this.controller != null) {
            logger.debug("resetController " + this.controller.getPackageName());
            selectedApp = new MediaAppDetails(MediaControlApp.instance, this.controller.getPackageName());
            if (currentInfo == null) {
                currentInfo = buildMediaInfo();
            }
            updateExceptionFlags(currentInfo, this.controller.getPackageName(), true);
            logger.info("package : " + this.controller.getPackageName() + " / " + describeExceptionResult());
        }
        onActive();
    }

    /**
     * Unregisters controllerCallback, disconnects the cached snapshot, forgets selectedApp and
     * cancels a pending resume timeout. Resetting listening lets the next onActive register the
     * callback again.
     */
    @Override
    public void onReset() {
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        if (currentInfo != null) {
            currentInfo.disconnect();
        }
            selectedApp = null;
        handler.removeCallbacks(resumeTimeoutRunnable);
        listening = false;
    }

    /**
     * Returns early once listening. With a controller, it registers controllerCallback, records
     * the package as the last media app, fills selectedApp if it is unset and posts a refresh. The
     * session-change listener and the three receivers are registered whether or not a controller
     * exists.
     */
    @Override
    public void onActive() {
        if (listening) {
            return;
        }
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, null);
            if (controller != null) {
                controller.registerCallback(controllerCallback);
                listening = true;
            LocalMediaPreferences.setLastMediaApp(controller.getPackageName());
                logger.debug("Last local media app : " + controller.getPackageName());
                if (selectedApp == null) {
                    selectedApp = new MediaAppDetails(context, controller.getPackageName());
            }
            notifyChanged();
        }
        // These receivers are removed in onIdle through unregisterQuietly.
        context.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        context.registerReceiver(streamDeviceReceiver, new IntentFilter("android.media.STREAM_DEVICES_CHANGED_ACTION"));
        context.registerReceiver(interruptionReceiver, new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
    }

    /**
     * Undoes onActive and cancels a pending resume timeout. Receiver removal ignores failures, so
     * onIdle can run before any onActive, as it does at the start of setController.
     */
    @Override
    public void onIdle() {
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        handler.removeCallbacks(resumeTimeoutRunnable);
        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        listening = false;
        unregisterQuietly(volumeReceiver);
        unregisterQuietly(streamDeviceReceiver);
        unregisterQuietly(interruptionReceiver);
    }

    /**
     * With transport controls off, usePlayPause sends a PLAY_PAUSE toggle instead of a dedicated
     * PAUSE key. Without a controller, pause does nothing, unlike play.
     */
    public void pause() {
        if (controller == null) {
            return;
        }
        if (useTransportControl) {
            controller.getTransportControls().pause();
            logger.debug("getTransportControls().pause()");
        } else {
            if (usePlayPause) {
                sendPlayPauseKeyEvent();
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
            }
        }
    }

    /**
     * The chosen app becomes the target of resumePlayback's broadcast and exception checks, and
     * supplies sessionless app info. The refresh also cancels a pending resume timeout.
     */
    public void setSelectedMediaApp(MediaAppDetails info) {
        this.selectedApp = info;
        logger.verbose("setSelectedMediaApp " + info);
        notifyChanged();
    }

    public void performCustomAction(String action, Bundle extras) {
        if (controller != null) {
            logger.verbose("performCustomAction " + action + "/" + extras);
            controller.getTransportControls().sendCustomAction(action, extras);
        }
    }

    /**
     * Without a controller, play becomes a resume attempt with no caller runnable. Otherwise,
     * after play is sent, other targets are asked to pause through notifyRemoteTarget.
     */
    public void play() {
        if (controller == null) {
            resumePlayback(null);
            return;
        }

        if (useTransportControl) {
            controller.getTransportControls().play();
            logger.debug("getTransportControls().play()");
        } else {
            if (usePlayPause) {
                sendPlayPauseKeyEvent();
            } else {
                sendControllerKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
            }
        }
        notifyRemoteTarget();
    }

    /**
     * Refreshes the snapshot to learn the current app's package, then passes it with target type
     * REMOTE to CrossPlayingControl.pauseOthersOnPlay.
     */
    private void notifyRemoteTarget() {
        LocalMediaControlInfo baseInstance = getCurrentMediaInfo();
        String appPackage = "";
        if (baseInstance.getAppInfo() != null) {
            appPackage = baseInstance.getAppInfo().appPackageName;
        }
        // notify play other interest target
        CrossPlayingControl.pauseOthersOnPlay(BlockPackageManager.getInstance(context), appPackage, ControlTargetType.REMOTE);
    }

    /**
     * Waits 100 ms and, unlike notifyChanged, leaves a pending resume timeout in place.
     */
    public void requestPlaybackState() {
        logger.verbose("requestPlaybackState");
        handler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Ends in one of three outcomes. A call made while another resume is pending is ignored. An
     * app blocked by storage permission is launched immediately. Otherwise a PLAY broadcast is
     * sent with a timeout of 9000 ms, or 2250 ms for poor-resume apps. Any notifyChanged in that
     * window, such as a new session's callback, cancels the timeout and so its failure message.
     */
    public void resumePlayback(Runnable delayedResume) {
        // Assigned before the pending check, so a second call while waiting replaces the first
        // call's runnable.
        resumeCallback = delayedResume;
        // already called or on play and on resume
        if (handler.hasCallbacks(resumeTimeoutRunnable)) {
            logger.warn("resume playback is already sent and waiting for response");
            return;
        }
        // A permission-blocked app is opened directly and the caller's runnable runs at once, with
        // no timeout and no notifyRemoteTarget.
        if (checkPermissionAndLaunch()) {
            logger.info("resume playback - launch app Immediately");
            if (resumeCallback != null) {
                resumeCallback.run();
            }
            return;
        }
        sendMediaButtonActionBroadcast();
        // selectedApp is non-null here, because isPoorResumeEnabled returns true only for a
        // selected app with a package.
        if (isPoorResumeEnabled()) {
            logger.info("selected media app is poor resume playback." + selectedApp.packageName);
            handler.postDelayed(resumeTimeoutRunnable, (RESUME_TIMEOUT_MS / 4));
        } else {
            handler.postDelayed(resumeTimeoutRunnable, RESUME_TIMEOUT_MS);
        }
        notifyRemoteTarget();
    }

    /**
     * Sends DOWN now and UP 100 ms later to the selected app's receivers. Without a selected
     * package, a PLAY pair goes through AudioManager instead.
     */
    private void sendMediaButtonActionBroadcast() {
        if (selectedApp != null && !TextUtils.isEmpty(selectedApp.packageName)) {
            logger.info("sendMediaButtonActionBroadcast() : " + selectedApp.packageName + "/" + KeyEvent.KEYCODE_MEDIA_PLAY);
            sendMediaButtonBroadcast(context, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
            handler.postDelayed(() -> {
                sendMediaButtonBroadcast(context, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
            }, 100);
        } else {
            sendPlayKeyViaAudio();
        }
    }


    /**
     * callback
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener = controllers -> {
        logger.debug("MediaSessionManager -> onActiveSessionsChanged count: " + controllers.size());
        onActiveSessionsChanged(controllers);
    };


    /**
     * Registered on the controller in onActive and attachTarget, and removed in onIdle and
     * onReset. Each event ends in the outer notifyChanged.
     */
    private final MediaController.Callback controllerCallback = new MediaController.Callback() {

        private void notifyChanged() {
            LocalMediaBackend.this.notifyChanged();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            logger.debug("onMetadataChanged: " + metadata);
            notifyChanged();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            logger.debug("onPlaybackStateChanged: " + state);
            // The status refresh is only posted, while position listeners are called now, so
            // position listeners hear the new state before status listeners do.
            notifyChanged();
            notifyPlaybackState(state);
        }

        @Override
        public void onSessionDestroyed() {
            logger.debug("mInternalCallback - onSessionDestroyed");
            // controller is cleared before sessionEndCallback runs, so the callback and the later
            // refresh see a backend with no session. listening stays true, and addActiveKey uses
            // that to detect this state.
            controller = null;
            if (sessionEndCallback != null) {
                sessionEndCallback.run();
            }
            notifyChanged();
        }
    };

    /**
     * Reuses an existing list or creates one, and clears it only after the app's resources load.
     * If loading fails the old entries stay; an exception mid-loop keeps the entries added before
     * it. The list is assigned back in every case.
     */
    private void fillCustomActions(MediaController controller, MediaSessionData sessionData, PlaybackState playbackState) {
        if (!Config.ENABLE_LOCAL_CUSTOM_ACTION) {
            return;
        }
        ArrayList<CustomActionInfo> customActionInfoList = sessionData.customActions != null ? sessionData.customActions : new ArrayList<>();
        try {
            // CustomAction icon ids belong to the session app's resources, so they are resolved
            // against that package rather than this one.
            Resources res = context.getPackageManager().getResourcesForApplication(controller.getPackageName());
            customActionInfoList.clear();
            for (PlaybackState.CustomAction customAction : playbackState.getCustomActions()) {
                customActionInfoList.add(new CustomActionInfo(customAction.getAction(), customAction.getName(),
                        res.getDrawable(customAction.getIcon(), null), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessionData.customActions = customActionInfoList;
    }

    /**
     * Reuses the snapshot's MediaAppInfo object, and a null appInfo removes it. controllable
     * records whether a controller is bound at the time of the fill.
     */
    private void fillAppInfo(LocalMediaControlInfo baseInstance, MediaAppDetails appInfo) {
        if (appInfo != null) {
            if (baseInstance.mediaAppInfo == null) {
                baseInstance.mediaAppInfo = new MediaAppInfo();
            }
            MediaAppInfo mediaAppInfo = baseInstance.mediaAppInfo;
            mediaAppInfo.appIcon = appInfo.icon;
            mediaAppInfo.appPackageName = appInfo.packageName;
            mediaAppInfo.applicationLabel = appInfo.appName;
            mediaAppInfo.controllable = controller != null;
        } else {
            baseInstance.mediaAppInfo = null;
        }
    }

    /**
     * A new MediaAppDetails is built on a refresh only when the package differs from
     * selectedApp's.
     */
    private void updateAppInfo(LocalMediaControlInfo baseInstance, String packageName) {
        if (selectedApp != null && TextUtils.equals(packageName, selectedApp.packageName)) {
            fillAppInfo(baseInstance, selectedApp);
        } else {
            fillAppInfo(baseInstance, new MediaAppDetails(context, packageName));
        }
    }

    /**
     * Runs on every fetch and updates lastVolume, so volumeReceiver refreshes only on a real
     * change. With Bluetooth output the warning level is two thirds of the maximum using integer
     * division: max 15 gives 10, max 25 gives 16; otherwise it is -1.
     */
    private void fillVolumeInfo(LocalMediaControlInfo baseInstance) {
        boolean dnd = DndUtil.isDnd(notificationManager);
        boolean bluetooth = AudioUtil.isBluetoothOutput(audioManager);
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        baseInstance.currentVolume = lastVolume;
        baseInstance.maxVolume = maxVolume;
        baseInstance.isDnd = dnd;
        baseInstance.bluetoothOutput = bluetooth;
        if (bluetooth) {
            baseInstance.warningVolume = 2 * maxVolume / 3;
        } else {
            baseInstance.warningVolume = -1;
        }
    }


    /**
     * Shows the Wear confirmation screen with the failure animation for 4000 ms. If starting it
     * throws, the short toast is shown instead.
     */
    private void showResumeFullToast() {
        logger.debug("showResumePlaybackFailedFullToast");
        try {
            Intent intent = new Intent(context, ConfirmationActivity.class);
            intent.putExtra("androidx.wear.activity.extra.ANIMATION_TYPE", ConfirmationActivity.FAILURE_ANIMATION);
            intent.putExtra("androidx.wear.activity.extra.ANIMATION_DURATION_MILLIS", 4000);
            String msg = context.getString(R.string.nothing_to_play_start_media_in_an_app_first);
            intent.putExtra("androidx.wear.activity.extra.MESSAGE", msg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            logger.error(e.getMessage());
            showResumeToast();
        }
    }

    /**
     * Errors are swallowed, so no message appears if the toast fails.
     */
    private void showResumeToast() {
        logger.debug("showResumePlaybackFailedToast");
        try {
            String msg = context.getString(R.string.can_not_play_try_in_the_app);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; ignoring that lets the
     * receivers be removed in any state.
     */
    private void unregisterQuietly(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only an empty list clears controller and refreshes here; any change runs sessionEndCallback.
     * The pending resume's runnable is dropped, but the timeout stays posted. Until it fires,
     * doing nothing because resumeCallback is null, resumePlayback still treats a resume as
     * pending.
     */
    private void onActiveSessionsChanged(List<MediaController> controllers) {
        logger.debug("onActiveSessionChanged " + controllers.size());
        if (controllers.isEmpty()) {
            controller = null;
            notifyChanged();
        }
        if (sessionEndCallback != null) {
            sessionEndCallback.run();
        }
        if (resumeCallback != null) {
            // drop the pending resume callback once the active sessions change
            resumeCallback = null;
        }
    }

    /**
     * Position is in milliseconds, as TransportControls.seekTo expects; the call is ignored
     * without a controller.
     */
    public void seekTo(long position) {
        if (controller == null) {
            return;
        }
        controller.getTransportControls().seekTo(position);
    }

    /**
     * keyCode is sent as a DOWN/UP pair through AudioManager, not the session.
     */
    @Override
    public void sendMediaKey(int keyCode) {
        // Goes through the system's media-key routing, so no bound controller is needed.
        logger.info("sendMediaKey to AudioManager " + keyCode);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }


    // The base class's names for the controls above.
    @Override
    public void sendPlay() {
        play();
    }

    @Override
    public void sendPause() {
        pause();
    }

    @Override
    public void sendResume(Runnable runnable) {
        resumePlayback(runnable);
    }

    @Override
    public void cancelResume() {
        clearResumePlaybackTimeOutCallback();
    }

    @Override
    public void sendNext() {
        skipToNext();
    }

    @Override
    public void sendPrevious() {
        skipToPrevious();
    }

    @Override
    public void sendSeekTo(long pos) {
        seekTo(pos);
    }

    @Override
    public void sendVolumeUp() {
        volumeUp();
    }

    @Override
    public void sendVolumeDown() {
        volumeDown();
    }

    @Override
    public void sendToggleMute() {
        toggleMute();
    }

    @Override
    public void sendVolume(int volume) {
        setVolume(volume);
    }

    @Override
    public void sendCustomAction(String action, Bundle extras) {
        performCustomAction(action, extras);
    }

    /**
     * The base class's delayed update becomes a 100 ms refresh that keeps any pending resume
     * timeout.
     */
    @Override
    public void onDelayedUpdate() {
        requestPlaybackState();
    }
}

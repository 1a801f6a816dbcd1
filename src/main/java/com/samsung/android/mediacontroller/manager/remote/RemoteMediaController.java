/*
 * Runs a media-control backend that drives playback on a paired remote node over the Wearable data
 * layer instead of on local sessions. It finds a node advertising the "w_media_control"
 * capability, sends it Gson-encoded requests (key codes, volume commands, data gets, and periodic
 * watch-state notices), and merges the replies that arrive through updateReceivedData into one
 * shared RemoteMediaControlInfo. Listeners receive that object through a coalesced post on a
 * main-looper handler. onActive starts discovery and capability listening and onIdle stops them.
 * While running, the watch state is refreshed either by a self-reposting handler loop or, in
 * ambient mode, by a scheduled ping job. Data from the WCS session manager fills in a package name
 * or newer metadata when the remote has not supplied them.
 */
package com.samsung.android.mediacontroller.manager.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.common.AsyncTaskRunner;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.control.CrossPlayingControl;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlBackend;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.blocklist.BlockPackageManager;
import com.samsung.android.mediacontroller.h.DeviceProfile;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.remote.datalayer.BitmapByteArrayLoaderTask;
import com.samsung.android.mediacontroller.manager.remote.datalayer.Contracts;
import com.samsung.android.mediacontroller.manager.remote.datalayer.GetDataNodesTask;
import com.samsung.android.mediacontroller.manager.remote.datalayer.IDataLayerMessageUpdater;
import com.samsung.android.mediacontroller.manager.remote.datalayer.WearMessageSender;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.ReceivedMessageData;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.ReceivedMessageHeader;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.SendMessageData;
import com.samsung.android.mediacontroller.manager.remote.datalayer.model.SendMessageHeader;
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager;
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences;
import com.samsung.android.mediacontroller.bitmath.AlbumArtLoader;
import com.samsung.android.mediacontroller.bitmath.BitOps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends MediaControlBackend for the shared handler, stateListeners, useForward/useRewind, active
 * keys and seek emulation. Implements IDataLayerMessageUpdater so that decoded incoming messages
 * reach updateReceivedData.
 */
public class RemoteMediaController extends MediaControlBackend implements IDataLayerMessageUpdater {
    private final Logger log = new Logger("RemoteMediaController");
    private final Context context;
    private final WearMessageSender messageSender;

    /**
     * The single state object given to every listener. It is mutated in place, except when no
     * capable node is found or the capability disappears; then it is replaced by a fresh instance
     * with active true and connected false, and pluginResponded is reset.
     */
    private RemoteMediaControlInfo mediaControlInfo = new RemoteMediaControlInfo();
    /**
     * volume, maxVolume and warningVolume cache the last remote values, with -1 meaning unknown.
     * updateMetadata copies the first two into the info, and a maxVolume of -1 makes it send a
     * volume request. A warningVolume of -1 also stands for "no warning" after updateVolumeState
     * normalises it.
     */
    private int volume = -1;
    private int maxVolume = -1;
    private int warningVolume = -1;
    private boolean bluetoothOutput = false;
    /**
     * An empty value makes sendMessageToNode use the untargeted path-and-string send. Any other
     * value targets that node id. It is set from preferences in checkConnectedNodes and by
     * saveConnectedDeviceId.
     */
    private String connectedDeviceId = "";
    /**
     * The last action bitmask reported by the remote in metadata or playback-state replies.
     * sendSeekTo tests its ACTION_SEEK_TO bit.
     */
    private long playbackActions = 0;

    /**
     * True between onActive and onIdle. It gates watch-state ON, the volume request in
     * updateMetadata, reconnects on capability changes, and which request branch
     * updateTargetActions takes.
     */
    private boolean controllerStarted = false;
    /**
     * pollingIntervalMs is 60000 ms normally and 960000 ms (16 minutes) in ambient mode. It is
     * sent as the watch-state timeOut. pollingDelayMs is the interval minus 1000 ms (59000) or
     * minus 30000 ms (930000), so each handler refresh goes out a little before the timeOut
     * announced in the previous one.
     */
    private int pollingIntervalMs = 60 * 1000;
    private long pollingDelayMs = pollingIntervalMs - 1000;

    /**
     * Set by sendResume and cleared by cancelResume. It is posted at most once, when an
     * app_response of "0" arrives while the controller is started.
     */
    private Runnable pendingResumeRunnable = null;

    private final AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner();

    /**
     * lastMetadataKey holds the media key of the last metadata reply. It decides whether a reply
     * without art arms invalidAlbumArtRunnable, and it is emptied when artist, title or media id
     * changes or when the art is invalidated.
     */
    private String lastMetadataKey = "";
    /**
     * lastMetaId holds the last unique media id seen in updateMetadata. A change recomputes
     * positionIncreased.
     */
    private String lastMetaId = "";

    /**
     * Becomes true on the first accepted RESPONSE or NOTI message and false when the info object
     * is replaced. While it is false, every setWatchState(true) arms the 10000 ms plugin timeout.
     */
    private boolean pluginResponded = false;

    /**
     * Kept as one instance each so removeCallbacks matches the posted runnable.
     */
    private final Runnable pluginTimeoutRunnable = this::onPluginTimeout;
    /**
     * Posted by updateFromWcs and removed when the matching reply reaches updateMetadata or
     * updatePlaybackState, so an answer that arrives first cancels the delayed request.
     */
    private final Runnable requestMetadataNowRunnable = this::requestMetadataNow;
    private final Runnable requestPlaybackStateNowRunnable = this::requestPlaybackStateNow;
    /**
     * Posted for 3000 ms by checkPendingRequest and removed when the matching reply arrives, so
     * whichever comes first reopens that request kind.
     */
    private final Runnable clearMetadataPendingRunnable = this::clearMetadataPending;
    private final Runnable clearPlaybackPendingRunnable = this::clearPlaybackPending;

    /**
     * The handler is bound to the main looper, so every posted runnable, including listener
     * notification, runs on the main thread. initBlockManager is the base-class setup for
     * block-list handling.
     */
    public RemoteMediaController(Context context) {
        super(new Handler(context.getMainLooper()));
        this.context = context;
        messageSender = new WearMessageSender(context);
        initBlockManager(context);
    }

    /**
     * Removing before posting coalesces bursts: several state changes made in one handler pass
     * produce one notification carrying the latest state.
     */
    private void postNotifyListeners() {
        handler.removeCallbacks(notifyListenersRunnable);
        handler.post(notifyListenersRunnable);
    }
    private final Runnable notifyListenersRunnable = new Runnable() {
        @Override
        public void run() {
            // Iterating over a copy lets a listener register or unregister during its callback
            // without disturbing the loop.
            for (MediaStatusListener mediaStatusListener : new ArrayList<>(stateListeners)) {
                mediaStatusListener.onStatusChanged(mediaControlInfo);
            }
        }
    };


    /**
     * Runs as the async decode callback, so bitmap may be null and still replaces the art. The
     * only caller passes updateImmediate true, so every decoded result leads to a notification. A
     * decode that finishes after the session data was cleared is only logged.
     */
    private void setAlbumArtBitmap(Bitmap bitmap, String msgType, boolean updateImmediate) {
        MediaSessionData data = mediaControlInfo.getSessionData();
        if (data != null) {
            data.albumArt = bitmap;
            if (Contracts.MSG_INFO.MSG_TYPE_RESPONSE.equals(msgType) || updateImmediate) {
                postNotifyListeners();
            }
        } else {
            log.warn("albumArtBitmap updated but sessionData is null");
        }

    }

    /**
     * Only the first node is used. Its id is persisted before the info is updated. active is
     * reset only when no session was set yet, so a reconnect keeps showing the current state.
     */
    private void startSessionWithNodes(List<Node> nodes) {
        // An empty node list leaves all state untouched; connection is then left to
        // checkConnectedNodes or a later capability change.
        if (nodes.isEmpty()) {
            log.warn("capabilityNodes is empty! but sessionStart requested");
            return;
        }
        Node capabilityNode = nodes.get(0);
        // Computed before saveConnectedDeviceId, which overwrites mediaControlInfo.deviceId;
        // checking afterwards would always see the same id.
        boolean deviceIdChanged = mediaControlInfo != null && !TextUtils.equals(mediaControlInfo.deviceId, capabilityNode.getId());
        saveConnectedDeviceId(capabilityNode.getId());
        if( mediaControlInfo != null) {
            mediaControlInfo.deviceId = capabilityNode.getId();
            mediaControlInfo.deviceName = capabilityNode.getDisplayName();
            if (!mediaControlInfo.connected) {
                mediaControlInfo.active = false;
            }
            mediaControlInfo.connected = true;
            MediaControlPreferences.setSavedPhoneName(capabilityNode.getDisplayName());
            postNotifyListeners();
        }
        // Asks the WCS backend for its current status. The callback runs updateFromWcs with
        // isDelayed true, so any follow-up metadata and playback requests go out after 1500 ms.
        requestWcsData(true);
        // An immediate watch-state ON is sent here only for a new device id. Otherwise the next
        // one comes from the polling scheduled below.
        if (deviceIdChanged) {
            setWatchState(true);
        }
        schedulePolling();
        requestExceptionList();

        log.info("mConnectedDeviceId : " + connectedDeviceId);
    }

    /**
     * Runs 10000 ms after a setWatchState(true) that got no reply. Only when the control state is
     * INVALID does it mark the info as active but not connected and request metadata. That request
     * is skipped if one is still pending. The notification waits 1500 ms, and a metadata reply
     * arriving first posts its own.
     */
    private void onPluginTimeout() {
        if (mediaControlInfo == null || pluginResponded) {
            log.warn("onPluginNotRespondingTimeout mPluginRespond = " + pluginResponded + " /mMediaControlInfo = "
                    + mediaControlInfo);
            return;
        }
        ErrorType status = mediaControlInfo.getControlState();
        if(status == ErrorType.INVALID) {
            log.warn("onPluginNotRespondingTimeout");
            mediaControlInfo.active = true;
            mediaControlInfo.connected = false;
            requestMetadata();
            handler.postDelayed(() -> postNotifyListeners(), 1500);
        } else {
            log.warn("DeviceMediaStatus : " + status + "but onPluginNotRespondingTimeout");
        }
    }

    /**
     * Index 0 tracks metadata requests and index 1 playback-state requests. A flag stays true from
     * a send until its reply or 3000 ms later, whichever comes first.
     */
    private boolean[] pendingRequestFlags = {false, false};

    /**
     * Each run sends watch-state ON and reposts itself with the current pollingDelayMs, so an
     * interval change takes effect from the next cycle. stopPingJob ends the loop by removing it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            setWatchState(true);
            handler.postDelayed(this, pollingDelayMs);
        }
    };

    /**
     * Epoch milliseconds until which sendWatchState drops a repeat of the last state. It is zeroed
     * when disabling, so an OFF is never dropped.
     */
    private long ignoreRequestsUntil = 0L;

    private void blockRequestsFor3s() {
        ignoreRequestsUntil = System.currentTimeMillis() + 3000L;
    }

    private void clearMetadataPending() {
        pendingRequestFlags[0] = false;
    }

    private void clearPlaybackPending() {
        pendingRequestFlags[1] = false;
    }

    /**
     * The key code travels as a decimal string; for example KEYCODE_MEDIA_PAUSE (127) becomes
     * "127". It goes out as a SET on "remote_control" with the current package, or "" when none is
     * known.
     */
    private void sendKeyCode(int keyCode) {
        SendMessageData data = new SendMessageData();
        if (mediaControlInfo.getAppInfo() != null) {
            data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
        } else {
            data.setAppId("");
        }
        data.setKeyCode(Integer.toString(keyCode));
        data.setExtra("");
        sendRequest("remote_control", Contracts.MSG_INFO.MSG_TYPE_SET, data);
    }

    /**
     * Same payload as sendKeyCode but with a caller-supplied extra. sendSeekTo uses it to carry
     * the target position.
     */
    private void sendKeyCodeWithExtra(int keyCode, String extra) {
        SendMessageData data = new SendMessageData();
        if (mediaControlInfo.getAppInfo() != null) {
            data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
        } else {
            data.setAppId("");
        }
        data.setKeyCode(Integer.toString(keyCode));
        data.setExtra(extra);
        sendRequest("remote_control", Contracts.MSG_INFO.MSG_TYPE_SET, data);
    }

    /**
     * An empty remote device id is only logged, and the message is still sent. When the local node
     * id is not yet cached, the message goes out from the async callback once that id is known.
     */
    private void sendRequest(String msgId, String msgType, SendMessageData data) {
        if (mediaControlInfo != null) {
            if (TextUtils.isEmpty(mediaControlInfo.deviceId)) {
                log.warn("sendMessage: deviceId is empty");
            }
        }

        String myNodeId = messageSender.getMyNodeId();
        if (myNodeId.isEmpty()) {
            messageSender.getMyNodeIdAsync((nodeId) -> sendMessageToNode(nodeId, msgId, msgType, data));
        } else {
            sendMessageToNode(myNodeId, msgId, msgType, data);
        }

    }

    /**
     * A null payload is replaced by one holding only the current package. The header is serialised
     * with Gson and sent on "/w_media_control/" plus the message id; for example "volume" goes to
     * "/w_media_control/volume". A known connectedDeviceId gets the UTF-8 bytes sent directly to
     * that node.
     */
    private void sendMessageToNode(String myNodeId, String msgId, String msgType, SendMessageData data) {
        SendMessageHeader header = new SendMessageHeader();

        if (data == null) {
            data = new SendMessageData();
            if (mediaControlInfo != null && mediaControlInfo.getAppInfo() != null) {
                data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
            }
        }
        header.setMsgId(msgId);
        header.setMsgType(msgType);
        header.setDeviceId(myNodeId);
        header.setData(data);

        Gson gson = new Gson();
        String json = gson.toJson(header);
        String path = "/w_media_control/" + msgId;
        log.info("sendMessage(" + connectedDeviceId + ") :" + json);
        if (connectedDeviceId.isEmpty()) {
            messageSender.sendMessage(path, json);
        } else {
            messageSender.sendMessage(connectedDeviceId, path, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Armed for 2500 ms by updateMetadata when a new media key arrives without art, and cancelled
     * by updateAlbumArtFromData when art does arrive. Firing drops the stale art and empties
     * lastMetadataKey so the next reply counts as new.
     */
    private final Runnable invalidAlbumArtRunnable = new Runnable() {
        @Override
        public void run() {
            if(mediaControlInfo != null && mediaControlInfo.getSessionData() != null) {
                log.warn("invalidAlbumArt");
                mediaControlInfo.getSessionData().albumArt = null;
                lastMetadataKey = "";
                postNotifyListeners();
            }
        } };

    /**
     * Gated by the pending flag like requestMetadataNow, but it sends an empty app id, so the
     * remote is not asked about one specific package.
     */
    private void requestMetadata() {
        if(checkPendingRequest(0)){
            return;
        }

        requestDataWithApp("mediametadata", true);
    }

    private void requestPlaybackState() {
        if(checkPendingRequest(1)){
            return;
        }

        requestDataWithApp("playbackstate", true);
    }

    private void requestData(String msgId) {
        requestDataWithApp(msgId, false);
    }

    /**
     * With nullPkg true the app id is always "". Otherwise it is the current package, or "" when
     * no app info exists. The request is a GET on msgId.
     */
    private void requestDataWithApp(@NonNull String msgId, boolean nullPkg) {
        SendMessageData data = new SendMessageData();
        if (nullPkg) {
            data.setAppId("");
        } else {
            if (mediaControlInfo.getAppInfo() != null) {
                data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
            } else {
                data.setAppId("");
            }
        }
        sendRequest(msgId, Contracts.MSG_INFO.MSG_TYPE_GET, data);
    }

    /**
     * lastWatchState holds the last state actually sent. The state is "off" when disabled, "aod"
     * when enabled at the 960000 ms interval, and "on" otherwise. For example, two
     * setWatchState(true) calls 1 s apart in normal mode both compute "on", and the second falls
     * inside the 3000 ms window and is dropped. A send that goes through opens a new window.
     */
    private String lastWatchState = "";
    private void sendWatchState(boolean enable, int intervalMs, ArrayList<String> requestList) {
        SendMessageData data = new SendMessageData();
        String calculated = enable ? (intervalMs == (60 * 1000 * 16) ? "aod" : "on") : "off";
        if(TextUtils.equals(lastWatchState, calculated) && ignoreRequestsUntil > System.currentTimeMillis()) {
            log.info("request blocked - same state " +calculated);
            return;
        }
        lastWatchState = calculated;
        data.setWatchState(calculated);
        data.setTimeOut(Integer.toString(intervalMs));
        data.setRequest(requestList);
        sendRequest("request_data", Contracts.MSG_INFO.MSG_TYPE_NOTI, data);
        blockRequestsFor3s();
    }

    /**
     * value is optional; mute, unmute, up and down pass null and send only the command. The
     * message is a SET on "control_volume".
     */
    private void sendVolumeCommand(String cmdNum, String value) {
        SendMessageData data = new SendMessageData();
        if (mediaControlInfo != null && mediaControlInfo.getAppInfo() != null) {
            data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
        } else {
            data.setAppId("");
        }
        data.setCommand(cmdNum);
        if (value != null) {
            data.setValue(value);
        }
        sendRequest("control_volume", Contracts.MSG_INFO.MSG_TYPE_SET, data);
    }

    /**
     * At the 60000 ms interval it restarts the handler loop; removing first keeps a second loop
     * from running. At 960000 ms it schedules the AMBIENT ping job instead. Any other interval
     * schedules nothing.
     */
    private void schedulePolling() {
        if(pollingIntervalMs == 60 * 1000) {
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, pollingDelayMs);
        } else if(pollingIntervalMs == 60 * 1000 * 16) {
            PingJobScheduler.schedulePingJob(context, PingJobScheduler.PingInterval.AMBIENT);
        }
    }

    /**
     * Returns true if either the handler loop or a scheduled ping job was running and got stopped.
     * onReset uses that to decide whether to send watch-state OFF.
     */
    private boolean stopPingJob() {
        boolean hasStop = false;
        if (handler.hasCallbacks(pollRunnable)) {
            handler.removeCallbacks(pollRunnable);
            hasStop = true;
        }
        if(PingJobScheduler.isPingJobScheduled(context)) {
            log.info("ping job service will be destroy");
            PingJobScheduler.cancelPingJob(context);
            hasStop = true;
        }
        return hasStop;
    }

    /**
     * App info is rebuilt only when the package or title differs or no icon is held yet (as after
     * the system UI's status). The label starts from the stored preference and is overridden by a
     * message title. Missing icon or label asks the remote for "media_app".
     */
    private void updateAppInfo(ReceivedMessageData data) {
        MediaAppInfo mediaAppInfo = mediaControlInfo.getAppInfo();
        if (mediaAppInfo == null
                || !TextUtils.equals(mediaAppInfo.appPackageName, data.getAppId())
                || !TextUtils.equals(mediaAppInfo.applicationLabel, data.getAppTitle())
                || mediaAppInfo.appIcon == null) {
            mediaAppInfo = new MediaAppInfo();
            mediaControlInfo.setMediaAppInfo(mediaAppInfo);
            mediaAppInfo.appPackageName = data.getAppId();
            mediaAppInfo.applicationLabel = MediaControlPreferences.getPreferenceString(mediaAppInfo.appPackageName);
            // loadAppIcon is handed a callback that asks the remote for "media_app". An icon still
            // null after the call triggers the same request just below.
            mediaAppInfo.appIcon = AlbumArtLoader.loadAppIcon(context, mediaAppInfo.appPackageName, () -> requestData("media_app"));
            String title = data.getAppTitle();
            if (title != null) {
                // A title from the message replaces the label read from preferences.
                if (!mediaAppInfo.applicationLabel.equals(title)) {
                    mediaAppInfo.applicationLabel = title;
                }
            }

            if (mediaAppInfo.appIcon == null || TextUtils.isEmpty(mediaAppInfo.applicationLabel)) {
                requestData("media_app");
            }
            // Base-class step that recomputes exception flags for the newly adopted package.
            updateExceptionFlags(mediaControlInfo, mediaAppInfo.appPackageName, false);
        }
    }

    /**
     * With tryLastConnected and a saved id, the saved node is targeted and sent watch-state ON at
     * once, before discovery finishes. The capability query then runs asynchronously. An empty
     * result resets the info and only logs the other connected nodes. A non-empty one starts a
     * session with the first node.
     */
    private void checkConnectedNodes(boolean tryLastConnected) {
        log.verbose("checkConnectedNodesAndStartSession useSavedId: " + tryLastConnected);
        final String savedDeviceId = MediaControlPreferences.getConnectedDeviceId();
        if (tryLastConnected && !TextUtils.isEmpty(savedDeviceId)) {
            log.debug("try to connect saved device id : " + savedDeviceId);
            connectedDeviceId = savedDeviceId;
            setWatchState(true);
        }

        AsyncTaskRunner capabilityRunner = new AsyncTaskRunner();
        GetDataNodesTask task = new GetDataNodesTask().setCapabilityName("w_media_control");
        capabilityRunner.executeAsync(task, (capabilityNodes) -> {
            // No capable node: the info is replaced and listeners see active true with connected
            // false. The follow-up query of all connected nodes only feeds the log and changes no
            // state.
            if (capabilityNodes.isEmpty()) {
                log.error("CAPABILITY node list empty");
                mediaControlInfo = new RemoteMediaControlInfo();
                mediaControlInfo.active = true;
                mediaControlInfo.connected = false;
                pluginResponded = false;
                postNotifyListeners();

                AsyncTaskRunner connectedNodesRunner = new AsyncTaskRunner();
                connectedNodesRunner.executeAsync(new GetDataNodesTask(), (connectedNodes) -> {
                    if (connectedNodes.isEmpty()) {
                        log.info("connected node is also empty");
                    } else {
                        log.error("Connected node count : " + String.valueOf(connectedNodes));
                        for (Node node : connectedNodes) {
                            log.error("node : " + node.getId() + " / " + node.getDisplayName() + " / " + node.isNearby());
                        }
                    }
                });
            } else {
                log.info("CAPABILITY node list count : " + capabilityNodes.size());
                Node firstNode = capabilityNodes.get(0);
                if (tryLastConnected && !TextUtils.isEmpty(savedDeviceId)) {
                    if (!TextUtils.equals(savedDeviceId, firstNode.getId())) {
                        log.info("connected deviceId is changed " + savedDeviceId + " -> " + firstNode.getId());
                    }
                }
                startSessionWithNodes(capabilityNodes);
            }
        });
    }

    /**
     * Only logs a package mismatch and changes no state. The incoming data is still applied by the
     * caller.
     */
    private void checkAppId(ReceivedMessageData data, RemoteMediaControlInfo mediaControlInfo) {
        MediaAppInfo mediaAppInfo = mediaControlInfo.getAppInfo();
        if (mediaAppInfo != null) {
            if (!mediaAppInfo.appPackageName.equals(data.getAppId())) {
                log.warn("different appid :" + mediaAppInfo.appPackageName + " | " + data.getAppId());
            }
        }
    }

    /**
     * After a play command, CrossPlayingControl is asked to pause other players. It gets the
     * current package, or "" when none is known, with target type LOCAL.
     */
    private void notifyTargetChanged() {
        String packageName = "";
        if (mediaControlInfo != null && mediaControlInfo.getAppInfo() != null) {
            packageName = mediaControlInfo.getAppInfo().appPackageName;
        }
        CrossPlayingControl.pauseOthersOnPlay(BlockPackageManager.getInstance(context), packageName, ControlTargetType.LOCAL);
    }

    /**
     * Persists the id, makes later sends target that node, and keeps the info's deviceId in step.
     */
    private void saveConnectedDeviceId(String deviceId) {
        log.debug("change and save connected deviceId " + deviceId);
        MediaControlPreferences.setConnectedDeviceId(deviceId);
        connectedDeviceId = deviceId;
        if (mediaControlInfo != null) {
            mediaControlInfo.deviceId = deviceId;
        }
    }

    private void updateAlbumArt(ReceivedMessageData data, String msgType) {
        checkAppId(data, mediaControlInfo);
        updateAlbumArtFromData(makeMediaKey(data), data.getAlbumArt(), msgType);
    }

    /**
     * The string is Base64 image data, not a file path. Decoding to a bitmap runs on
     * asyncTaskRunner, and the result is delivered through setAlbumArtBitmap.
     */
    private void loadAlbumArt(String path, String msgType, boolean updateImmediate) {
        byte[] imgByte = Base64.decode(path, Base64.DEFAULT);
        BitmapByteArrayLoaderTask task = new BitmapByteArrayLoaderTask(imgByte, false);
        asyncTaskRunner.executeAsync(task, (bitmap) -> setAlbumArtBitmap(bitmap, msgType, updateImmediate));
    }

    /**
     * Null or empty art returns before the invalidation timer is touched, so any armed timer can
     * still clear the old art. Otherwise the timer is cancelled and the new art is loaded.
     */
    private void updateAlbumArtFromData(String mediaKey, String path, String msgType) {
        if (path == null || TextUtils.isEmpty(path)) {
            log.warn("albumArt src is null or empty" + path);
            return;
        }
        handler.removeCallbacks(invalidAlbumArtRunnable);

        loadAlbumArt(path, msgType, true);
    }

    /**
     * For example, package "p", media id "7", title "T" and artist "A" give "p#7_T_A", or "7_T_A"
     * with no app info. A null part appears as "null" through string concatenation.
     */
    private String makeMediaKey(ReceivedMessageData data) {
        if (mediaControlInfo.getAppInfo() != null) {
            return mediaControlInfo.getAppInfo().appPackageName + "#" + data.getMediaId() + "_" + data.getTitle() + "_" + data.getArtist();
        } else {
            return data.getMediaId() + "_" + data.getTitle() + "_" + data.getArtist();
        }
    }

    /**
     * While started, a non-empty node set restarts the session with those nodes copied into a
     * list, and only its first element is used. When the set is empty, the info is reset, polling
     * stops and listeners learn the remote is gone. The listener is only registered between
     * onActive and onIdle.
     */
    private void handleCapabilityChanged(CapabilityInfo capabilityInfo) {
        if (capabilityInfo.getNodes().size() > 0) {
            if (controllerStarted) {
                log.info("reconnect with mobile " + capabilityInfo.getName());
                startSessionWithNodes(new ArrayList<>(capabilityInfo.getNodes()));
            } else {
                log.warn("backend is not running");
            }
        } else {
            mediaControlInfo = new RemoteMediaControlInfo();
            mediaControlInfo.active = true;
            mediaControlInfo.connected = false;
            pluginResponded = false;
            stopPingJob();

            postNotifyListeners();
        }
    }

    @NonNull
    private final CapabilityClient.OnCapabilityChangedListener capabilityListener = new CapabilityClient.OnCapabilityChangedListener() {
        @Override
        public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
            Log.w("RemoteMediaController", "onCapabilityChanged : " + capabilityInfo);
            handleCapabilityChanged(capabilityInfo);

        }
    };

    /**
     * A volume GET scoped to the current package. updateMetadata sends it while no max volume is
     * known.
     */
    private void sendVolumeRequest() {
        SendMessageData data = new SendMessageData();
        if (mediaControlInfo.getAppInfo() != null) {
            data.setAppId(mediaControlInfo.getAppInfo().appPackageName);
        } else {
            data.setAppId("");
        }
        sendRequest("volume", Contracts.MSG_INFO.MSG_TYPE_GET, data);
    }

    /**
     * Handles the "media_app" reply. It creates app info if needed and marks it controllable. A
     * title is stored in preferences under the reply's app id, or the current package when that id
     * is absent, even if unchanged. A decoded non-null icon is set, saved and notified from the
     * async callback.
     */
    private void updateAppData(ReceivedMessageData data) {
        if (mediaControlInfo.mediaAppInfo == null) {
            mediaControlInfo.mediaAppInfo = new MediaAppInfo();
        }
        mediaControlInfo.mediaAppInfo.controllable = true;
        boolean notifyListeners = false;

        checkAppId(data, mediaControlInfo);
        String appId = data.getAppId();
        if (appId == null) {
            appId = mediaControlInfo.mediaAppInfo.appPackageName;
        }
        String title = data.getAppTitle();
        if (title != null) {
            if (!title.equals(mediaControlInfo.mediaAppInfo.applicationLabel)) {
                notifyListeners = true;
                mediaControlInfo.mediaAppInfo.applicationLabel = title;
            }
            MediaControlPreferences.setPreferenceString(appId, title);
        }

        String iconPath = data.getAppIcon();
        if (iconPath != null) {
            byte[] imgByte = Base64.decode(iconPath, Base64.DEFAULT);

            BitmapByteArrayLoaderTask task = new BitmapByteArrayLoaderTask(imgByte, true);
            asyncTaskRunner.executeAsync(task, (bitmap) -> {
                if (bitmap != null) {
                    log.warn("new Icon Bitmap loaded");
                    mediaControlInfo.mediaAppInfo.appIcon = bitmap;
                    AlbumArtLoader.saveAppIcon(context, bitmap, data.getAppId());
                    postNotifyListeners();
                }
            });
        }
        if (notifyListeners) {
            postNotifyListeners();
        }
    }

    /**
     * Registers a one-shot target with the WCS backend. Its status is applied with sessionUpdate
     * true, and onceWithDelay picks a 1500 ms or 0 ms delay for the follow-up requests.
     */
    private void requestWcsData(boolean onceWithDelay) {
        WcsMediaSessionManager.getInstance().getControlBackend().attachTarget(wcsStatus -> updateFromWcs(wcsStatus, true, onceWithDelay));
    }


    /**
     * Handles "mediametadata". It first cancels any delayed metadata request and clears the
     * pending flag so the next request can go out. It then merges each present field, tracking
     * whether listeners need a notification and whether the track identity changed. Album-art
     * invalidation and positionIncreased are decided at the end.
     */
    private void updateMetadata(ReceivedMessageData data) {
        if (mediaControlInfo == null) {
            mediaControlInfo = new RemoteMediaControlInfo();
        }
        handler.removeCallbacks(requestMetadataNowRunnable);
        handler.removeCallbacks(clearMetadataPendingRunnable);
        clearMetadataPending();

        mediaControlInfo.currentVolume = volume;
        mediaControlInfo.maxVolume = maxVolume;

        updateAppInfo(data);
        // A max volume still at -1 means no volume reply has arrived yet, so one is requested
        // while running.
        if (mediaControlInfo.maxVolume == -1 && controllerStarted) {
            sendVolumeRequest();
        }

        // update metadata
        MediaSessionData sessionData = mediaControlInfo.getSessionData();
        if (sessionData == null) {
            sessionData = new MediaSessionData();
            mediaControlInfo.setMediaSessionData(sessionData);
        }

        boolean notifyListeners = false;
        boolean metadataUpdated = false;
        // Artist and title changes count as both visible updates and identity changes. A media id
        // change only counts toward identity. Duration, state and position changes only notify.
        String rawData = data.getArtist();
        if (rawData != null) {
            if (sessionData.artistName == null || !sessionData.artistName.equals(rawData)) {
                sessionData.artistName = rawData;
                notifyListeners = true;
                metadataUpdated = true;
            }
        }
        rawData = data.getMediaId();
        if (rawData != null) {
            if (mediaControlInfo.mediaId == null || !mediaControlInfo.mediaId.equals(rawData)) {
                mediaControlInfo.mediaId = rawData;
                metadataUpdated = true;
            }
        }
        rawData = data.getQueueItemId();
        if (rawData != null) {
            if (mediaControlInfo.sessionName == null || !mediaControlInfo.sessionName.equals(rawData)) {
                mediaControlInfo.sessionName = rawData;
            }
        }
        rawData = data.getDuration();
        if (rawData != null) {
            // Numeric fields use parseLong/parseInt, so a non-numeric value throws
            // NumberFormatException out of this handler and skips the rest of the merge.
            sessionData.duration = Long.parseLong(rawData);
            notifyListeners = true;
        }
        rawData = data.getState();
        if (rawData != null) {
            // Buffering leaves the previous state unchanged. Every other state except PLAYING
            // collapses to PAUSED; for example STATE_STOPPED (1) is stored as STATE_PAUSED (2).
            int state = Integer.parseInt(rawData);
            if (state == PlaybackState.STATE_BUFFERING) {
                log.info("ignore buffering state");
            } else {
                if (state == PlaybackState.STATE_PLAYING) {
                    sessionData.playbackState = PlaybackState.STATE_PLAYING;
                } else {
                    sessionData.playbackState = PlaybackState.STATE_PAUSED;
                }
                notifyListeners = true;
            }
        }
        rawData = data.getPosition();
        if (rawData != null) {
            long newPosition = Long.parseLong(rawData);
            if (sessionData.position != newPosition) {
                sessionData.position = newPosition;
                sessionData.lastPositionUpdateTime = System.currentTimeMillis();
                notifyListeners = true;
            }
        }
        // An actions bitmask takes precedence and drives the base class's support flags. Only
        // without it are the skip fallbacks read, set true when the value equals MSG_TRUE.
        rawData = data.getActions();
        if (rawData != null) {
            playbackActions = Long.parseLong(rawData);
            sessionData.playbackStateActions = playbackActions;
            applySupportFlags(sessionData);
        } else {
            rawData = data.getSkipToPrevious();
            if (rawData != null) {
                if (rawData.equals(Contracts.MSG_INFO.MSG_TRUE)) {
                    sessionData.supportsPreviousFallback = true;
                } else {
                    sessionData.supportsPreviousFallback = false;
                }
            }
            rawData = data.getSkipToNext();
            if (rawData != null) {
                sessionData.supportsNextFallback = rawData.equals(Contracts.MSG_INFO.MSG_TRUE);
            }
        }

        rawData = data.getVolume();
        if(rawData != null) {
            volume = Integer.parseInt(rawData);
            mediaControlInfo.currentVolume = volume;
        }

        rawData = data.getTitle();
        if (rawData != null) {
            if (sessionData.songTitle == null || !sessionData.songTitle.equals(rawData)) {
                sessionData.songTitle = rawData;
                notifyListeners = true;
                metadataUpdated = true;
            }
        }

        // Emptying the key makes the comparison below treat this reply as a new media key, so a
        // reply without art arms the invalidation timer.
        if (metadataUpdated) {
            lastMetadataKey = "";
        }

        // For example, after "p#7_T_A" a reply for "p#8_U_B" without art arms the 2500 ms timer.
        // Art arriving within that time cancels it; otherwise the old art is cleared. A repeat of
        // the same key without art does not re-arm the timer.
        rawData = makeMediaKey(data);
        String albumArt = data.getAlbumArt();
        if (!TextUtils.isEmpty(albumArt)) {
            updateAlbumArtFromData(rawData, albumArt, Contracts.MSG_INFO.MSG_TYPE_RESPONSE);
        } else if(!handler.hasCallbacks(invalidAlbumArtRunnable) && !TextUtils.equals(lastMetadataKey, rawData)) {
            log.debug("start delay invalidAlbumArtRunnable " + rawData);
            handler.postDelayed(invalidAlbumArtRunnable, 2500);
        }
        lastMetadataKey = rawData;

        // When the unique media id changes while running, ambient mode simply sets
        // positionIncreased. Otherwise the base class's checkPlaybackUpdate decides from a
        // position of 0.
        if(!TextUtils.equals(lastMetaId, mediaControlInfo.getUniqueMediaId())) {
            lastMetaId = mediaControlInfo.getUniqueMediaId();
            log.debug("meta id changed "+lastMetaId);
            if (controllerStarted) {

                if(isAmbientMode()) {
                    sessionData.positionIncreased = true;
                } else {
                    sessionData.positionIncreased = checkPlaybackUpdate(lastMetaId, 0, true);
                }
            }
        }
        if (notifyListeners) {
            postNotifyListeners();
        }
    }

    /**
     * Ambient mode is identified only by the 960000 ms interval set in onEnterAmbient.
     */
    private boolean isAmbientMode() {
        return pollingIntervalMs == (60 * 1000 * 16);
    }

    /**
     * Handles "playbackstate" like updateMetadata does for metadata. Unlike it, a present position
     * always refreshes the timestamp and notifies, even when unchanged. App info is rebuilt only
     * when no package is known.
     */
    private void updatePlaybackState(ReceivedMessageData data) {
        handler.removeCallbacks(requestPlaybackStateNowRunnable);
        handler.removeCallbacks(clearPlaybackPendingRunnable);
        clearPlaybackPending();
        if (mediaControlInfo == null) {
            mediaControlInfo = new RemoteMediaControlInfo();
        }

        boolean notifyListeners = false;
        MediaSessionData sessionData = mediaControlInfo.getSessionData();
        if (sessionData == null) {
            sessionData = new MediaSessionData();
            mediaControlInfo.setMediaSessionData(sessionData);
        }

        // update appInfo
        MediaAppInfo mediaAppInfo = mediaControlInfo.getAppInfo();
        if (mediaAppInfo == null || TextUtils.isEmpty(mediaAppInfo.appPackageName)) {
            updateAppInfo(data);
        }

        checkAppId(data, mediaControlInfo);

        String rawData = data.getState();
        if (rawData != null) {
            int state = Integer.parseInt(rawData);
            if (state == PlaybackState.STATE_BUFFERING) {
                log.info("ignore buffering state");
            } else {
                if (state == PlaybackState.STATE_PLAYING) {
                    sessionData.playbackState = PlaybackState.STATE_PLAYING;
                } else {
                    sessionData.playbackState = PlaybackState.STATE_PAUSED;
                }
                notifyListeners = true;
            }
        }

        rawData = data.getPosition();
        if (rawData != null) {
            sessionData.position = Long.parseLong(rawData);
            sessionData.lastPositionUpdateTime = System.currentTimeMillis();
            notifyListeners = true;
        }

        rawData = data.getActions();
        if (rawData != null) {
            playbackActions = Long.parseLong(rawData);
            sessionData.playbackStateActions = playbackActions;
            applySupportFlags(sessionData);
        } else {
            rawData = data.getSkipToPrevious();
            if (rawData != null) {
                if (rawData.equals(Contracts.MSG_INFO.MSG_TRUE)) {
                    sessionData.supportsPreviousFallback = true;
                } else {
                    sessionData.supportsPreviousFallback = false;
                }
            }
            rawData = data.getSkipToNext();
            if (rawData != null) {
                if (rawData.equals(Contracts.MSG_INFO.MSG_TRUE)) {
                    sessionData.supportsNextFallback = true;
                } else {
                    sessionData.supportsNextFallback = false;
                }
            }
        }

        rawData = data.getQueueItemId();
        if (rawData != null) {
            if (mediaControlInfo.sessionName == null || !mediaControlInfo.sessionName.equals(rawData)) {
                mediaControlInfo.sessionName = rawData;
            }
        }

        String uniqueMediaId = mediaControlInfo.getUniqueMediaId();
        // positionIncreased is recomputed only while playing. In the else branch the third
        // argument always evaluates to true.
        if (sessionData.isPlaying()) {
            if (isAmbientMode()) {
                sessionData.positionIncreased = true;
            } else {
                sessionData.positionIncreased = checkPlaybackUpdate(uniqueMediaId, sessionData.getPosition(), !isAmbientMode());
            }
        }

        if (notifyListeners) {
            log.info("playback state : " + sessionData.playbackState);
            postNotifyListeners();
        }
    }

    /**
     * Returns true when that kind of request is still in flight. Otherwise it marks it and arms a
     * 3000 ms clear. For example, a send at t=0 makes calls at t=1000 skip; the flag clears at
     * t=3000, or earlier if the reply arrives first.
     */
    private boolean checkPendingRequest(int pos) {
        if(pendingRequestFlags[pos]) {
            return true;
        }
        pendingRequestFlags[pos] = true;
        if(pos ==0) {
            handler.postDelayed(clearMetadataPendingRunnable, 3000);
        } else if (pos == 1) {
            handler.postDelayed(clearPlaybackPendingRunnable, 3000);
        }
        return false;
    }

    /**
     * Empty volume or max volume values keep the cached ones. A warning volume of 0, or a headset
     * reported as MSG_FALSE, becomes -1. A bt output of "1" means Bluetooth.
     */
    private void updateVolumeState(ReceivedMessageData data) {
        String headsetConnected = data.getHeadsetConnected();
        String rawData = data.getVolume();
        if (!TextUtils.isEmpty(rawData)) {
            volume = Integer.parseInt(rawData);
        }
        rawData = data.getMaxVolume();
        if (!TextUtils.isEmpty(rawData)) {
            maxVolume = Integer.parseInt(rawData);
        }

        rawData = data.getWarningVolume();
        if (rawData != null) {
            warningVolume = Integer.parseInt(rawData);

            if (warningVolume == 0) {
                warningVolume = -1;
            } else if (headsetConnected != null) {
                if (headsetConnected.equals(Contracts.MSG_INFO.MSG_FALSE)) {
                    warningVolume = -1;
                }
            }
        }

        rawData = data.getBtOutput();
        if (rawData != null) {
            bluetoothOutput = Integer.parseInt(rawData) == 1;
        }

        // Remote playback sets only the info's warning volume to -1; the cached warningVolume
        // field keeps the parsed value. No notification is posted while there is no info object.
        if (mediaControlInfo != null) {
            checkAppId(data, mediaControlInfo);
            mediaControlInfo.currentVolume = volume;
            mediaControlInfo.maxVolume = maxVolume;
            mediaControlInfo.warningVolume = warningVolume;
            mediaControlInfo.bluetoothOutput = bluetoothOutput;
            rawData = data.getPlaybackType();
            if (rawData != null) {
                mediaControlInfo.playbackType = Integer.parseInt(rawData);
                if(mediaControlInfo.playbackType == MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE) {
                    mediaControlInfo.warningVolume = -1;
                    log.info("playbackType: " + rawData +"(REMOTE) invalid warning volume");
                }
            }

            log.info("reveived volume[cur/max/warning/headsetConnected/playbackType] : " + mediaControlInfo.currentVolume + "/" + mediaControlInfo.maxVolume + "/" + mediaControlInfo.warningVolume + " / " + headsetConnected + " / " + mediaControlInfo.bluetoothOutput + " / " + rawData);
            postNotifyListeners();
        }
    }

    /**
     * Returns false when there is no info object, so callers then skip rediscovery.
     */
    private boolean isNotConnected() {
        return mediaControlInfo != null && mediaControlInfo.getControlState() == ErrorType.NOT_CONNECTED;
    }

    @Override
    public void sendMediaKey(int audioEvent) {
        sendKeyCode(audioEvent);
    }

    /**
     * The value of keyCode is sent as a string with the set-value command.
     */
    @Override
    public void sendVolume(int keyCode) {

        log.debug("setVolume : " + keyCode);
        sendVolumeCommand(Contracts.MSG_INFO.MSG_VOLUME_COMMAND_SET_VALUE, String.valueOf(keyCode));
    }

    /**
     * The interval becomes 960000 ms and the delay 930000 ms. The handler loop is stopped and the
     * AMBIENT ping job takes over. No watch state is sent here.
     */
    public void onEnterAmbient() {
        log.info("onEnterAmbient()");
        pollingIntervalMs = 60 * 1000 * 16;
        pollingDelayMs = pollingIntervalMs - 30 * 1000;
        if (handler.hasCallbacks(pollRunnable)) {
            handler.removeCallbacks(pollRunnable);
        }
        PingJobScheduler.schedulePingJob(context, PingJobScheduler.PingInterval.AMBIENT);
    }

    /**
     * useForward, from the base class, swaps skip-next for fast-forward.
     */
    @Override
    public void sendNext() {
        if (useForward) {
            sendKeyCode(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        } else {
            sendKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    /**
     * The interval returns to 60000 ms and the delay to 59000 ms. The handler loop restarts only
     * if a ping job was running. Watch-state ON is sent now and again after 1500 ms; the repeat is
     * dropped if the first one went out as the same state within the 3000 ms window.
     */
    public void onExitAmbient() {
        log.info("onExitAmbient()");
        pollingIntervalMs = 60 * 1000;
        pollingDelayMs = pollingIntervalMs - 1000;
        if (PingJobScheduler.isPingJobScheduled(context)) {
            PingJobScheduler.cancelPingJob(context);
            handler.postDelayed(pollRunnable, pollingDelayMs);
        }
        setWatchState(true);
        handler.postDelayed(()-> setWatchState(true), 1500);
    }

    @Override
    public void sendPrevious() {
        if (useRewind) {
            sendKeyCode(KeyEvent.KEYCODE_MEDIA_REWIND);
        } else {
            sendKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }

    /**
     * Registers the key through the base class, then sends watch-state ON so the remote resumes
     * reporting.
     */
    @Override
    public void addActiveKey(String key) {
        super.addActiveKey(key);
        setWatchState(true);
    }

    /**
     * A volume of 0, or no info at all, sends unmute. Any other value, including the unknown -1,
     * sends mute.
     */
    @Override
    public void sendToggleMute() {
        int currentVolume = mediaControlInfo != null ? mediaControlInfo.currentVolume : 0;
        if (currentVolume == 0) {
            sendVolumeCommand(Contracts.MSG_INFO.MSG_VOLUME_COMMAND_UNMUTE, null);
        } else {
            sendVolumeCommand(Contracts.MSG_INFO.MSG_VOLUME_COMMAND_MUTE, null);
        }
    }

    /**
     * Same pending gate as requestMetadata, but scoped to the current package.
     */
    @VisibleForTesting
    public void requestMetadataNow() {
        if(checkPendingRequest(0)){
            return;
        }

        requestData("mediametadata");
    }

    @VisibleForTesting
    public void requestPlaybackStateNow() {
        if(checkPendingRequest(1)){
            return;
        }

        requestData("playbackstate");
    }


    /**
     * Acts only when the WCS status names a package and targets REMOTE. With no local package it
     * adopts the WCS one; with a different one it resets app and session data. Either case posts
     * requests when sessionUpdate is set. The metadata merge happens only when titles differ and
     * the WCS data is newer, or equally old with a different playback state. No listener
     * notification is posted here.
     */
    public void updateFromWcs(MediaControlStatus wcsCapability, boolean sessionUpdate, boolean isDelayed) {
        if (wcsCapability.getAppInfo() != null && !TextUtils.isEmpty(wcsCapability.getAppInfo().appPackageName) && wcsCapability.getTargetType() == ControlTargetType.REMOTE) {
            if (mediaControlInfo.getAppInfo() == null || TextUtils.isEmpty(mediaControlInfo.getAppInfo().appPackageName)) {
                log.info("set app package name with wcs data " + wcsCapability);
                MediaAppInfo appInfo = new MediaAppInfo();
                appInfo.appPackageName = wcsCapability.getAppInfo().appPackageName;
                appInfo.applicationLabel = wcsCapability.getAppInfo().applicationLabel;
                mediaControlInfo.setMediaAppInfo(appInfo);
                if (sessionUpdate) {
                    handler.postDelayed(requestMetadataNowRunnable, isDelayed ? 1500 : 0);
                    handler.postDelayed(requestPlaybackStateNowRunnable, isDelayed ? 1500 : 0);
                }
            } else {
                if (!TextUtils.equals(mediaControlInfo.getAppInfo().appPackageName, wcsCapability.getAppInfo().appPackageName)) {
                    log.warn("wcs has different package -> reset" + mediaControlInfo.getAppInfo().appPackageName + " / " + wcsCapability.getAppInfo().appPackageName);
                    if (sessionUpdate) {
                        mediaControlInfo.active = false;
                        mediaControlInfo.setMediaAppInfo(null);
                        mediaControlInfo.setMediaSessionData(null);
                        handler.postDelayed(this::requestMetadata, isDelayed ? 1500 : 0);
                        handler.postDelayed(this::requestPlaybackState, isDelayed ? 1500 : 0);
                    }
                }
            }
            MediaSessionData wcsCapabilitySessionData = wcsCapability.getSessionData();
            if (wcsCapabilitySessionData == null) {
                return;
            }
            MediaSessionData sessionData = mediaControlInfo.getSessionData();
            if (sessionData == null) {
                sessionData = new MediaSessionData();
                mediaControlInfo.setMediaSessionData(sessionData);
            }
            if (!TextUtils.equals(sessionData.getTitle(), wcsCapabilitySessionData.getTitle())) {
                log.info("wcs has different metadata" + sessionData + "/" + wcsCapabilitySessionData);
                if(wcsCapabilitySessionData.lastPositionUpdateTime > sessionData.lastPositionUpdateTime
                        || (wcsCapabilitySessionData.lastPositionUpdateTime == sessionData.lastPositionUpdateTime && sessionData.getPlaybackState() != wcsCapabilitySessionData.getPlaybackState())) {

                    sessionData.songTitle = wcsCapabilitySessionData.getTitle();
                    sessionData.artistName = wcsCapabilitySessionData.getArtist();
                    sessionData.playbackState = wcsCapabilitySessionData.getPlaybackState();
                    sessionData.duration = wcsCapabilitySessionData.getDuration();
                    sessionData.position = wcsCapabilitySessionData.getPosition();
                    sessionData.lastPositionUpdateTime = wcsCapabilitySessionData.lastPositionUpdateTime;
                    // Skip flags from WCS are only ORed in; an existing bit is never cleared by
                    // this merge.
                    if (wcsCapabilitySessionData.supportsPrevious()) {
                        sessionData.playbackStateActions = BitOps.bitwiseOr(sessionData.playbackStateActions, PlaybackState.ACTION_SKIP_TO_PREVIOUS);
                    }
                    if (wcsCapabilitySessionData.supportsNext()) {
                        sessionData.playbackStateActions = BitOps.bitwiseOr(sessionData.playbackStateActions, PlaybackState.ACTION_SKIP_TO_NEXT);
                    }

                    MediaSessionData finalSessionData = sessionData;
                    // applyWcsMetadata runs on the async runner, and the WCS artwork is copied
                    // only after it completes.
                    asyncTaskRunner.executeAsync(()-> {
                        WcsMediaSessionManager.getInstance().applyWcsMetadata(wcsCapability);
                        return null;
                    }, (result) -> {
                        if (wcsCapabilitySessionData.albumArt != null) {
                            finalSessionData.albumArt = wcsCapabilitySessionData.albumArt;
                            log.debug("albumArt set to wcs artwork image");
                        }
                    });

                    // Only a connected remote is marked active; otherwise active keeps its value.
                    if (mediaControlInfo.connected) {
                        mediaControlInfo.active = true;
                    }

                    log.info("set data from wcs " + mediaControlInfo);
                }
            }
        } else {
            // No usable REMOTE package from WCS: when sessionUpdate is set, both data kinds are
            // still requested with the current package.
            if (sessionUpdate) {
                handler.postDelayed(requestMetadataNowRunnable, isDelayed ? 1500 : 0);
                handler.postDelayed(requestPlaybackStateNowRunnable, isDelayed ? 1500 : 0);
            }

        }
    }

    /**
     * Enabling while not started only cancels the timeout and stops polling. Ambient mode asks for
     * metadata and playback state; normal mode also asks for volume. Disabling zeroes the repeat
     * window so OFF always passes the same-state check. The 10000 ms plugin timeout is re-armed
     * only for ON without any reply yet.
     */
    void setWatchState(boolean enable) {
        // block pin request without session / block unused request-data send
        if(enable && !controllerStarted) {
            handler.removeCallbacks(pluginTimeoutRunnable);
            log.warn("block watchState ON due to controller not started");
            if(stopPingJob()) {
                log.warn("controller stopped but session is running. stopSession");
            }
            return;
        }

        ArrayList<String> requestList = new ArrayList<>();
        if (enable) {
            if(isAmbientMode()) {
                requestList.add("mediametadata");
                requestList.add("playbackstate");
            } else {
                requestList.add("mediametadata");
                requestList.add("playbackstate");
                requestList.add("volume");
            }

        } else {
            ignoreRequestsUntil = 0;
        }
        sendWatchState(enable, pollingIntervalMs, requestList);
        handler.removeCallbacks(pluginTimeoutRunnable);
        if(enable && !pluginResponded) {
            handler.postDelayed(pluginTimeoutRunnable, 10000);
        }
    }

    @Override
    public void cancelResume() {
        pendingResumeRunnable = null;
    }

    /**
     * Runs only after the stored block-list time has expired. The time is recorded immediately,
     * before the version callback, so a callback that never fires still defers the next attempt.
     */
    void requestExceptionList() {
        if (MediaControlPreferences.isBlockListRequestExpired()) {
            log.debug("get exception list from mobile start");
            BlockPackageManager.getInstance(context).requestVersion((listVersion) -> {
                log.info("get exception list from mobile : " + listVersion);
                SendMessageData data = new SendMessageData();
                data.setVersion(listVersion);
                sendRequest("block_list", Contracts.MSG_INFO.MSG_TYPE_GET, data);
            });
            MediaControlPreferences.setBlockListRequestTime(System.currentTimeMillis());
        } else {
            log.debug("skip getting exception list");
        }
    }

    @Override
    public void sendVolumeDown() {
        this.sendVolumeCommand(Contracts.MSG_INFO.MSG_VOLUME_COMMAND_DOWN, null);
    }

    /**
     * Requests types 1 (metadata) and 2 (playback state) without forcing.
     */
    @Override
    public void attachTarget(MediaStatusListener statusListener) {
        this.updateTargetControls(statusListener, 1, 2);
    }


    /**
     * The listener first receives the current info synchronously. A disconnected remote triggers
     * rediscovery. A started controller without a package asks WCS with no delay; otherwise it
     * sends each requested type: 1 metadata, 2 playback state, 3 volume, others ignored. When not
     * started, only a forced call sends requests, and its volume request carries an empty app id.
     */
    @Override
    public void updateTargetActions(MediaStatusListener statusListener, boolean force, final int... requestedInfoTypes) {
        if(statusListener != null) { statusListener.onStatusChanged(mediaControlInfo); }

        if(isNotConnected()) {
            log.debug("getActiveMediaSession() - but not connected");
            checkConnectedNodes(false);
        } else if(controllerStarted) {
            if (mediaControlInfo.getAppInfo() == null || TextUtils.isEmpty(mediaControlInfo.getAppInfo().appPackageName)) {
                log.info("getActiveMediaSession() - already started - call WCS to get package");
                requestWcsData(false);
            } else {
                log.debug("getActiveMediaSession() - already started - request");
                for (int key : requestedInfoTypes) {
                    switch (key) {
                        case 1: {
                            requestMetadata();
                            break;
                        }
                        case 2: {
                            requestPlaybackState();
                            break;
                        }
                        case 3: {
                            requestData("volume");
                            break;
                        }
                        default: break;
                    }
                }
            }
        } else if(force) {
            log.info("getActiveMediaSession() - FORCE / not started! - request get current active");
            for (int key : requestedInfoTypes) {
                switch (key) {
                    case 1: {
                        requestMetadata();
                        break;
                    }
                    case 2: {
                        requestPlaybackState();
                        break;
                    }
                    case 3: {
                        requestDataWithApp("volume",true);
                        break;
                    }
                    default: break;
                }
            }
        }
    }

    @Override
    public void updateTargetControls(MediaStatusListener statusListener, final int... requestedInfoTypes) {
        updateTargetActions(statusListener, false, requestedInfoTypes);
    }

    @Override
    public void sendVolumeUp() {
        this.sendVolumeCommand(Contracts.MSG_INFO.MSG_VOLUME_COMMAND_UP, null);
    }

    /**
     * When started, onIdle already sends OFF and stops polling, so the later stopPingJob usually
     * finds nothing and no second OFF is sent.
     */
    @Override
    public void onReset() {
        if(controllerStarted) {
            onIdle();
        }
        mediaControlInfo.disconnect();
        if(stopPingJob()) {
            setWatchState(false);
        }
    }

    /**
     * controllerStarted is set before discovery so that the watch-state ON sent inside
     * checkConnectedNodes passes the started check.
     */
    @Override
    public void onActive() {
        log.info("onStart() - plugin version : " + DeviceProfile.INSTANCE.getPluginVersion());
        controllerStarted = true;
        checkConnectedNodes(true);
        Wearable.getCapabilityClient(context).addListener(capabilityListener, "w_media_control");
    }

    /**
     * The flag is cleared first. OFF still goes out because the started check blocks only
     * enabling.
     */
    @Override
    public void onIdle() {
        log.info("onStop()");

        controllerStarted = false;

        setWatchState(false);
        stopPingJob();
        Wearable.getCapabilityClient(context).removeListener(capabilityListener);
    }

    @Override
    public void sendPause() {
        sendKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    @Override
    public void sendCustomAction(String event, Bundle extras) {
        // no supported event
    }

    /**
     * Sends play/pause as a toggle, then asks other players to pause.
     */
    @Override
    public void sendPlay() {
        sendKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        notifyTargetChanged();
    }

    /**
     * Only RESPONSE and NOTI messages are accepted. A new sender id stops polling, is saved and
     * triggers rediscovery. Every accepted message cancels the plugin timeout and marks the remote
     * connected, active and responded before dispatching on the message id; unknown ids are
     * ignored after that marking.
     */
    @Override
    public void updateReceivedData(ReceivedMessageHeader headerFromData) {
        if (headerFromData.getMsgType().equals(Contracts.MSG_INFO.MSG_TYPE_RESPONSE) || headerFromData.getMsgType().equals(Contracts.MSG_INFO.MSG_TYPE_NOTI)) {
            String msgId = headerFromData.getMsgId();
            String deviceId = headerFromData.getDeviceId();

            if (!connectedDeviceId.equals(deviceId)) {
                log.warn("new connected Device : " + deviceId);
                stopPingJob();
                saveConnectedDeviceId(deviceId);
                checkConnectedNodes(false);
            }
            handler.removeCallbacks(pluginTimeoutRunnable);
            mediaControlInfo.deviceId = deviceId;
            mediaControlInfo.connected = true;
            mediaControlInfo.active = true;
            pluginResponded = true;

            switch (msgId) {
                case "album_art":
                    // A failed album-art reply with the retry reason is only logged, and no new
                    // request is sent.
                    if (headerFromData.getResult().equals(Contracts.MSG_INFO.MSG_RESULT_SUCCESS)) {
                        updateAlbumArt(headerFromData.getData(), headerFromData.getMsgType());
                    } else if (headerFromData.getResult().equals(Contracts.MSG_INFO.MSG_RESULT_FAIL) && headerFromData.getReason().equals(Contracts.MSG_INFO.MSG_REASON_RETRY)) {
                        log.info("do not retry about request album art");
                    } else {
                        log.error("wrong types for albumart");
                    }
                    break;
                case "mediametadata":
                    updateMetadata(headerFromData.getData());
                    break;
                case "playbackstate":
                    updatePlaybackState(headerFromData.getData());
                    break;
                case "volume":
                    updateVolumeState(headerFromData.getData());
                    break;
                case "media_app":
                    updateAppData(headerFromData.getData());
                    break;
                case "app_response":
                    log.warn("remote_command is not response : " + headerFromData.getData().getResponse());
                    // A response of "0" runs the pending resume once, but only while started, and
                    // always shows the toast.
                    if(headerFromData.getData().getResponse().equals("0")) {
                        if(controllerStarted) {
                            if (pendingResumeRunnable != null) {
                                handler.post(pendingResumeRunnable);
                                pendingResumeRunnable = null;
                            }
                        }
                        Toast.makeText(context, context.getString(R.string.can_not_play_try_on_your_phone), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "block_list":
                    String listData = headerFromData.getData().getListData();
                    if(listData != null && !listData.isEmpty()) {
                        BlockPackageManager.getInstance(context).saveExceptionList(listData);
                    }
                    break;

            }

        } else {
            log.error("received wrong msg type , " + headerFromData.getMsgType() + " ( != RESPONSE )");
        }
    }

    /**
     * Unlike requestPlaybackStateNow, this playback-state GET bypasses the pending flag.
     */
    @Override
    public void onDelayedUpdate() {
        if (isNotConnected()) {
            log.debug("getActiveMediaSession() but not connected");
            checkConnectedNodes(false);
        } else {
            requestData("playbackstate");
        }
    }

    /**
     * If this same runnable is already queued on the handler, no key is sent again. Otherwise PLAY
     * goes out and other players are asked to pause.
     */
    @Override
    public void sendResume(Runnable runnable) {
        // run resume command to remote, and after run runnable once response received.
        pendingResumeRunnable = runnable;
        if (handler.hasCallbacks(pendingResumeRunnable)) {
            log.warn("resume playback is already sent and waiting for response");
        } else {
            sendKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
            notifyTargetChanged();
        }
    }

    /**
     * A single instance, so each seek's removeCallbacks replaces the refresh scheduled by the
     * previous one.
     */
    private final Runnable delayedUpdateRunnable = this::onDelayedUpdate;
    /**
     * A negative result from the base means no seek. Otherwise the position is applied locally and
     * a playback-state refresh follows 1000 ms after the last seek; for example, seeks at 0, 300
     * and 600 ms yield one refresh at 1600 ms.
     */
    @Override
    public long calculateSeekPosition(long startTime, long emulatedPosition, long duration) {
        long newPosition = super.calculateSeekPosition(startTime, emulatedPosition, duration);
        if (newPosition >= 0) {
            mediaControlInfo.getSessionData().position = newPosition;
            postNotifyListeners();
            handler.removeCallbacks(delayedUpdateRunnable);
            handler.postDelayed(delayedUpdateRunnable, 1000);
        }
        return newPosition;
    }

    /**
     * Seeking is sent only when the last action bitmask has ACTION_SEEK_TO set. It goes out as a
     * fast-forward key with the target position in the extra; for example 90000 ms sends extra
     * "90000".
     */
    @Override
    public void sendSeekTo(long positionMs) {
        if((playbackActions & PlaybackState.ACTION_SEEK_TO) != 0) {
            sendKeyCodeWithExtra(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, Long.toString(positionMs));
        } else {
            log.error("Not Supported SeekTo operation about remote app[" + mediaControlInfo.mediaAppInfo.appPackageName + "]");
        }
    }
}

// Stand-in for the paired phone running the phone side of the media-control link: a peer node on
// the in-process Wear data layer (com.google.android.gms.wearable.DataLayerNetwork) advertising
// capability "w_media_control". It keeps one now-playing state (app, a small playlist, position,
// playing flag, actions mask, volume, album art, block list), answers the watch's requests in the
// link's JSON envelope (msgId, msgType, deviceId, result, reason, data) with msgType "3", applies
// remote_control and control_volume to its state, pushes msgType "4" on request, and keeps every
// message it received for a test to read.
package standin.phone;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.wearable.DataLayerNetwork;
import com.google.android.gms.wearable.MessageEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Incoming messages on paths under "/w_media_control/" are parsed, recorded in the received list
 * under that list's own lock, and then answered by msgId. Each reply is built from the now-playing
 * state at the moment it is sent, under this object's lock, and then sent outside that lock from
 * sendingNodeId, which also fills deviceId. The envelope's result is "0" when an app and a current
 * track exist, otherwise "1" with reason "1". The "volume", "album_art" and "block_list" replies
 * set their own result. The position is stored as positionMs plus the elapsedRealtime stamp at
 * which it was set. While playing, position() adds the time elapsed since that stamp and clamps
 * the sum to the track's duration, so setPlayingLocked freezes the current position before it
 * flips the flag.
 */
public final class StandInPhone {
    private static final String TAG = "StandInPhone";
    public static final String CAPABILITY = "w_media_control";
    private static final String PATH_PREFIX = "/w_media_control/";
    /** Skip-to-previous | rewind | skip-to-next | fast-forward | seek-to, plus play, pause, play/pause. */
    public static final long DEFAULT_ACTIONS = PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_REWIND
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SEEK_TO
            | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE;
    /** Rewind / fast-forward without a target position move by this much. */
    public static final long SEEK_STEP_MS = 10_000;

    public static final class Track {
        final String title;
        final String artist;
        final long durationMs;
        final byte[] albumArt;

        public Track(String title, String artist, long durationMs, byte[] albumArt) {
            this.title = title;
            this.artist = artist;
            this.durationMs = durationMs;
            this.albumArt = albumArt;
        }
    }

    private final String nodeId;
    private final String displayName;
    private final DataLayerNetwork.Receiver receiver = this::onMessageReceived;
    private final List<JsonObject> received = new ArrayList<>();

    // Now-playing state, guarded by this.
    private String appId = "";
    private String appTitle = "";
    private byte[] appIcon;
    private final List<Track> playlist = new ArrayList<>();
    private int trackIndex;
    private long positionMs;
    private long positionStamp;
    private boolean playing;
    private long actions = DEFAULT_ACTIONS;
    private int volume = 7;
    private int maxVolume = 15;
    private int volumeBeforeMute;
    private String blockListJson;
    private String watchState = "";
    /** Node id the phone sends from; another id than nodeId is registered as an extra node. */
    private String sendingNodeId;

    /** context: the watch app's context, where the data layer delivers the phone's messages. */
    public StandInPhone(Context context, String nodeId, String displayName) {
        this.nodeId = nodeId;
        this.displayName = displayName;
        this.sendingNodeId = nodeId;
        DataLayerNetwork.attachContext(context);
    }

    // ---- presence on the data layer ----

    /** Joins the data layer as a reachable node advertising "w_media_control". */
    public StandInPhone join() {
        DataLayerNetwork.addPeer(nodeId, displayName, receiver, CAPABILITY);
        return this;
    }

    public void leave() {
        replyFrom(null);
        DataLayerNetwork.removePeer(nodeId);
    }

    public void setReachable(boolean reachable) {
        DataLayerNetwork.setReachable(nodeId, reachable);
    }

    /**
     * Replies and pushes go out from otherNodeId (as deviceId and as source node), registered as an
     * extra reachable node without the capability; null goes back to the phone's own node.
     */
    public synchronized void replyFrom(String otherNodeId) {
        if (!sendingNodeId.equals(nodeId)) {
            DataLayerNetwork.removePeer(sendingNodeId);
        }
        sendingNodeId = otherNodeId == null ? nodeId : otherNodeId;
        if (!sendingNodeId.equals(nodeId)) {
            DataLayerNetwork.addPeer(sendingNodeId, displayName, receiver);
        }
    }

    // ---- state, set by a test or runner ----

    public synchronized void setApp(String packageName, String label) {
        appId = packageName == null ? "" : packageName;
        appTitle = label == null ? "" : label;
    }

    public synchronized void setAppIcon(byte[] png) {
        appIcon = png;
    }

    /** Replaces the playlist and starts at track 0, position 0. */
    public synchronized void setPlaylist(Track... tracks) {
        playlist.clear();
        playlist.addAll(Arrays.asList(tracks));
        trackIndex = 0;
        setPositionLocked(0);
    }

    /** Album art of the current track; null for none. */
    public synchronized void setAlbumArt(byte[] image) {
        Track t = current();
        if (t != null) {
            playlist.set(trackIndex, new Track(t.title, t.artist, t.durationMs, image));
        }
    }

    public synchronized void setPosition(long ms) {
        setPositionLocked(ms);
    }

    public synchronized void setPlaying(boolean playing) {
        setPlayingLocked(playing);
    }

    public synchronized void setActions(long actionsMask) {
        actions = actionsMask;
    }

    public synchronized void setVolume(int volume, int maxVolume) {
        this.maxVolume = maxVolume;
        this.volume = clamp(volume, 0, maxVolume);
    }

    public synchronized void setBlockList(String json) {
        blockListJson = json;
    }

    public synchronized int getTrackIndex() {
        return trackIndex;
    }

    public synchronized String getTitle() {
        Track t = current();
        return t == null ? null : t.title;
    }

    public synchronized long getPosition() {
        return position();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Last watchState ("on", "aod", "off") the watch sent in request_data; "" before any. */
    public synchronized String getWatchState() {
        return watchState;
    }

    // ---- messages ----

    /** Pushes the current state to the watch as msgType "4", one message per msgId given. */
    public void push(String... msgIds) {
        for (String msgId : msgIds) {
            send(DataLayerNetwork.getLocalNodeId(), build(msgId, "4"));
        }
    }

    /** All messages received so far (parsed envelopes), oldest first. */
    public List<JsonObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<JsonObject> getReceived(String msgId) {
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject message : getReceived()) {
            if (msgId.equals(str(message, "msgId"))) {
                matching.add(message);
            }
        }
        return matching;
    }

    private void onMessageReceived(MessageEvent event) {
        if (!event.getPath().startsWith(PATH_PREFIX)) {
            return;
        }
        JsonObject message;
        try {
            message = JsonParser.parseString(new String(event.getData(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            Log.w(TAG, "unreadable message " + event, e);
            return;
        }
        synchronized (received) {
            received.add(message);
        }
        String replyTo = event.getSourceNodeId();
        String msgId = str(message, "msgId");
        JsonObject data = message.has("data") && message.get("data").isJsonObject()
                ? message.getAsJsonObject("data") : new JsonObject();
        switch (msgId == null ? "" : msgId) {
            case "request_data": {
                List<String> requests = new ArrayList<>();
                synchronized (this) {
                    watchState = str(data, "watchState") == null ? "" : str(data, "watchState");
                }
                JsonElement list = data.get("request");
                if (list != null && list.isJsonArray()) {
                    for (JsonElement e : list.getAsJsonArray()) {
                        requests.add(e.getAsString());
                    }
                }
                for (String request : requests) {
                    send(replyTo, build(request, "3"));
                }
                break;
            }
            case "mediametadata":
            case "playbackstate":
            case "volume":
            case "media_app":
            case "album_art":
            case "block_list":
                send(replyTo, build(msgId, "3"));
                break;
            case "remote_control":
                remoteControl(replyTo, str(data, "keyCode"), str(data, "extra"));
                break;
            case "control_volume":
                controlVolume(str(data, "command"), str(data, "value"));
                send(replyTo, build("volume", "3"));
                break;
            default:
                break; // e.g. receive_media_app: kept in received only
        }
    }

    private void remoteControl(String replyTo, String keyCodeText, String extra) {
        int keyCode;
        try {
            keyCode = Integer.parseInt(keyCodeText);
        } catch (NumberFormatException e) {
            return;
        }
        String reply;
        synchronized (this) {
            if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) && (appId.isEmpty() || playlist.isEmpty())) {
                // Nothing to play on the phone: app_response "0".
                JsonObject response = envelope("app_response", "3", "0", null);
                response.getAsJsonObject("data").addProperty("response", "0");
                send(replyTo, response);
                return;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: setPlayingLocked(!playing); reply = "playbackstate"; break;
                case KeyEvent.KEYCODE_MEDIA_PLAY: setPlayingLocked(true); reply = "playbackstate"; break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: setPlayingLocked(false); reply = "playbackstate"; break;
                case KeyEvent.KEYCODE_MEDIA_NEXT: moveTrack(1); reply = "mediametadata"; break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: moveTrack(-1); reply = "mediametadata"; break;
                case KeyEvent.KEYCODE_MEDIA_REWIND: setPositionLocked(position() - SEEK_STEP_MS); reply = "playbackstate"; break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // With extra: seek to that position; without: step forward.
                    setPositionLocked(extra != null && !extra.isEmpty()
                            ? Long.parseLong(extra) : position() + SEEK_STEP_MS);
                    reply = "playbackstate";
                    break;
                default: reply = null; break;
            }
        }
        if (reply != null) {
            send(replyTo, build(reply, "3"));
        }
    }

    private synchronized void controlVolume(String command, String value) {
        switch (command == null ? "" : command) {
            case "0":
                try {
                    volume = clamp(Integer.parseInt(value), 0, maxVolume);
                } catch (NumberFormatException ignored) {
                    // no value: nothing to set
                }
                break;
            case "1": volume = clamp(volume - 1, 0, maxVolume); break;
            case "2": volume = clamp(volume + 1, 0, maxVolume); break;
            case "3":
                if (volume > 0) {
                    volumeBeforeMute = volume;
                    volume = 0;
                }
                break;
            case "4":
                if (volume == 0) {
                    volume = volumeBeforeMute > 0 ? volumeBeforeMute : 1;
                }
                break;
            default: break;
        }
    }

    /** The reply or push for msgId built from the current state. */
    private synchronized JsonObject build(String msgId, String msgType) {
        boolean hasSession = !appId.isEmpty() && current() != null;
        JsonObject message = envelope(msgId, msgType, hasSession ? "0" : "1", hasSession ? null : "1");
        JsonObject data = message.getAsJsonObject("data");
        Track t = hasSession ? current() : null;
        switch (msgId) {
            case "mediametadata":
                putApp(data);
                if (t != null) {
                    data.addProperty("mediaId", mediaId());
                    data.addProperty("queueItemId", Integer.toString(trackIndex));
                    data.addProperty("title", t.title);
                    data.addProperty("artist", t.artist);
                    data.addProperty("duration", Long.toString(t.durationMs));
                    data.addProperty("position", Long.toString(position()));
                    data.addProperty("actions", Long.toString(actions));
                    if (t.albumArt != null) {
                        data.addProperty("albumArt", Base64.getEncoder().encodeToString(t.albumArt));
                    }
                }
                data.addProperty("state", state());
                data.addProperty("volume", Integer.toString(volume));
                break;
            case "playbackstate":
                putApp(data);
                data.addProperty("state", state());
                if (t != null) {
                    data.addProperty("position", Long.toString(position()));
                    data.addProperty("actions", Long.toString(actions));
                    data.addProperty("queueItemId", Integer.toString(trackIndex));
                }
                break;
            case "volume":
                message.addProperty("result", "0");
                message.remove("reason");
                data.addProperty("volume", Integer.toString(volume));
                data.addProperty("maxVolume", Integer.toString(maxVolume));
                data.addProperty("warningVolume", "0");
                data.addProperty("headsetConnected", "0");
                data.addProperty("btOutput", "0");
                data.addProperty("playbackType", "1");
                break;
            case "media_app":
                putApp(data);
                if (appIcon != null) {
                    data.addProperty("appIcon", Base64.getEncoder().encodeToString(appIcon));
                }
                break;
            case "album_art":
                data.addProperty("appId", appId);
                if (t != null && t.albumArt != null) {
                    message.addProperty("result", "0");
                    message.remove("reason");
                    data.addProperty("mediaId", mediaId());
                    data.addProperty("title", t.title);
                    data.addProperty("artist", t.artist);
                    data.addProperty("albumArt", Base64.getEncoder().encodeToString(t.albumArt));
                } else {
                    message.addProperty("result", "1");
                    message.addProperty("reason", "10");
                }
                break;
            case "block_list":
                message.addProperty("result", "0");
                message.remove("reason");
                if (blockListJson != null) {
                    data.addProperty("listData", blockListJson);
                }
                break;
            default:
                break;
        }
        return message;
    }

    private synchronized JsonObject envelope(String msgId, String msgType, String result, String reason) {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", msgType);
        message.addProperty("deviceId", sendingNodeId);
        message.addProperty("result", result);
        if (reason != null) {
            message.addProperty("reason", reason);
        }
        message.add("data", new JsonObject());
        return message;
    }

    private void send(String targetNodeId, JsonObject message) {
        String from;
        synchronized (this) {
            from = sendingNodeId;
        }
        String path = PATH_PREFIX + str(message, "msgId");
        DataLayerNetwork.sendMessage(from, targetNodeId, path, message.toString().getBytes(StandardCharsets.UTF_8))
                .addOnFailureListener(Runnable::run, e -> Log.w(TAG, "send " + path + " to " + targetNodeId + " failed: " + e));
    }

    // ---- state helpers, called with this locked ----

    private Track current() {
        return playlist.isEmpty() ? null : playlist.get(trackIndex);
    }

    private String mediaId() {
        return appId + "/" + trackIndex;
    }

    /** "3" playing, "2" paused, "0" (none) without an app or track. */
    private String state() {
        if (appId.isEmpty() || current() == null) {
            return "0";
        }
        return playing ? "3" : "2";
    }

    /** appId always ("" without an app), appTitle only when known. */
    private void putApp(JsonObject data) {
        data.addProperty("appId", appId);
        if (!appTitle.isEmpty()) {
            data.addProperty("appTitle", appTitle);
        }
    }

    private long position() {
        Track t = current();
        long p = positionMs;
        if (playing) {
            p += SystemClock.elapsedRealtime() - positionStamp;
        }
        return t == null ? 0 : clamp(p, 0, t.durationMs);
    }

    private void setPositionLocked(long ms) {
        Track t = current();
        positionMs = t == null ? 0 : clamp(ms, 0, t.durationMs);
        positionStamp = SystemClock.elapsedRealtime();
    }

    private void setPlayingLocked(boolean play) {
        long now = position();
        playing = play;
        setPositionLocked(now);
    }

    private void moveTrack(int step) {
        trackIndex = Math.floorMod(trackIndex + step, playlist.size());
        setPositionLocked(0);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}

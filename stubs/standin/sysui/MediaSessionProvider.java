// Stand-in for the system UI's media provider at content://com.samsung.android.media.control.provider/wcs:
// it keeps one active media session, answers the app's ContentResolver.call methods from it, and
// broadcasts ACTIVE_MEDIA_SESSION_CHANGED to the app when the session changes.
package standin.sysui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionProvider extends ContentProvider {

    public static final String AUTHORITY = "com.samsung.android.media.control.provider";
    public static final String ACTION_SESSION_CHANGED =
            "com.samsung.android.media.wcs.ACTIVE_MEDIA_SESSION_CHANGED";

    static final int TYPE_SESSION_CHANGED = 1;
    static final int TYPE_ALL_SESSION_REMOVED = 2;
    /** One press of volume up or down, as a fraction of the full range (15 steps). */
    static final float VOLUME_STEP = 1f / 15f;

    /** The active session as the system sees it. Set the fields, then pass it to setSession. */
    public static class Session {
        /** true: the session plays on this watch; false: on the paired phone. */
        public boolean localSession;
        public String packageName = "";
        public String appName = "";
        public String title = "";
        public String artist = "";
        public String albumArtToken = "";
        /** Encoded image (PNG/JPEG) served for albumArtToken. */
        public byte[] albumArt;
        public String appIconToken = "";
        /** Encoded image served for appIconToken. */
        public byte[] appIcon;
        public int playingState = PlaybackState.STATE_PAUSED;
        public long duration = -1;
        public long position;
        /** Wall-clock time (System.currentTimeMillis) at which position was taken. */
        public long lastPositionUpdateTime = System.currentTimeMillis();
        public float playbackSpeed = 1f;
        public boolean supportsNext;
        public boolean supportsPrevious;
        /** Media volume, 0..1. */
        public float volume = 0.5f;
    }

    private Session session;
    private int subscribeCount;
    private int unsubscribeCount;
    private final List<String> customActions = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Replaces the session and broadcasts the change; null means every session was removed. */
    public void setSession(Session newSession) {
        synchronized (this) {
            session = newSession;
        }
        broadcast();
    }

    public synchronized Session getSession() {
        return session;
    }

    public synchronized int getSubscribeCount() {
        return subscribeCount;
    }

    public synchronized int getUnsubscribeCount() {
        return unsubscribeCount;
    }

    /** The action names received through custom_action, oldest first. */
    public synchronized List<String> getCustomActions() {
        return new ArrayList<>(customActions);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        boolean changed;
        synchronized (this) {
            switch (method) {
                case "get_wcs_media_session":
                    return session == null ? null : toBundle(session);
                case "get_bitmap_from_token":
                    return bitmapFor(arg);
                case "subscribe_wcs_media_session":
                    subscribeCount++;
                    return null;
                case "unsubscribe_wcs_media_session":
                    unsubscribeCount++;
                    return null;
                case "custom_action":
                    if (session == null) return null;
                    customActions.add(arg);
                    return null;
                default:
                    changed = session != null && control(method, session);
            }
        }
        if (changed) broadcast();
        return null;
    }

    /** Applies a transport or volume command; returns whether the session changed. */
    private static boolean control(String method, Session s) {
        long now = System.currentTimeMillis();
        switch (method) {
            case "play":
                if (s.playingState == PlaybackState.STATE_PLAYING) return false;
                s.position = positionAt(s, now);
                s.lastPositionUpdateTime = now;
                s.playingState = PlaybackState.STATE_PLAYING;
                return true;
            case "pause":
                if (s.playingState != PlaybackState.STATE_PLAYING) return false;
                s.position = positionAt(s, now);
                s.lastPositionUpdateTime = now;
                s.playingState = PlaybackState.STATE_PAUSED;
                return true;
            case "next":
                if (!s.supportsNext) return false;
                s.position = 0;
                s.lastPositionUpdateTime = now;
                return true;
            case "prev":
                if (!s.supportsPrevious) return false;
                s.position = 0;
                s.lastPositionUpdateTime = now;
                return true;
            case "volume_up":
                return setVolume(s, s.volume + VOLUME_STEP);
            case "volume_down":
                return setVolume(s, s.volume - VOLUME_STEP);
            default:
                return false;
        }
    }

    private static boolean setVolume(Session s, float v) {
        float clamped = Math.max(0f, Math.min(1f, v));
        if (clamped == s.volume) return false;
        s.volume = clamped;
        return true;
    }

    /** The stored position moved on by the time played since it was taken, within the duration. */
    private static long positionAt(Session s, long now) {
        long p = s.position;
        if (s.playingState == PlaybackState.STATE_PLAYING && now > s.lastPositionUpdateTime) {
            p += (long) ((now - s.lastPositionUpdateTime) * s.playbackSpeed);
        }
        return s.duration > 0 ? Math.min(p, s.duration) : p;
    }

    private Bundle bitmapFor(String token) {
        if (session == null || token == null || token.isEmpty()) return null;
        byte[] bytes = null;
        if (token.equals(session.albumArtToken)) {
            bytes = session.albumArt;
        } else if (token.equals(session.appIconToken)) {
            bytes = session.appIcon;
        }
        if (bytes == null) return null;
        Bundle b = new Bundle();
        b.putByteArray("bitmapArray", bytes);
        return b;
    }

    private static Bundle toBundle(Session s) {
        Bundle b = new Bundle();
        b.putBoolean("localSession", s.localSession);
        b.putString("packageName", s.packageName);
        b.putString("appName", s.appName);
        b.putString("title", s.title);
        b.putString("artist", s.artist);
        b.putString("albumArtToken", s.albumArtToken);
        b.putString("appIconToken", s.appIconToken);
        b.putInt("playingState", s.playingState);
        b.putLong("duration", s.duration);
        b.putLong("position", s.position);
        b.putLong("lastPositionUpdateTime", s.lastPositionUpdateTime);
        b.putFloat("playbackSpeed", s.playbackSpeed);
        b.putBoolean("supportsNext", s.supportsNext);
        b.putBoolean("supportsPrevious", s.supportsPrevious);
        b.putFloat("volume", s.volume);
        return b;
    }

    /**
     * Sends the session (or the all-removed notice) to the app's package. The provider runs in the
     * app's own process here, so its context's package is the app's.
     */
    private void broadcast() {
        Bundle extras;
        synchronized (this) {
            if (session == null) {
                extras = new Bundle();
                extras.putInt("type", TYPE_ALL_SESSION_REMOVED);
            } else {
                extras = toBundle(session);
                extras.putInt("type", TYPE_SESSION_CHANGED);
            }
        }
        Intent intent = new Intent(ACTION_SESSION_CHANGED)
                .setPackage(getContext().getPackageName())
                .putExtras(extras);
        getContext().sendBroadcast(intent);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

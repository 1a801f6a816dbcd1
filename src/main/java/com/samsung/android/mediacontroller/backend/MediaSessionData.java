/*
 * Mutable snapshot of one media session's track and playback state, filled field by field and read
 * through getters that apply fallbacks. Title and artist fall back to the display strings, and
 * out-of-range times and speeds are normalised. Playback actions are tested as a bitmask in which
 * -1 means no mask was reported. MediaControlBackend.applySupportFlags rewrites nextAction and
 * previousAction, which changes the bits that supportsNext and supportsPrevious test.
 */
package com.samsung.android.mediacontroller.backend;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_FAST_FORWARDING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_REWINDING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;

import android.graphics.Bitmap;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;

public class MediaSessionData {
    // song info
    public String songTitle;
    public String artistName;
    /**
     * The display strings start empty rather than null and are used only when set while songTitle
     * or artistName is empty.
     */
    public String displayTitle = "";
    public String displaySubtitle = "";
    public String description = "";
    public Bitmap albumArt;
    // playback info
    public long position = -1;
    /**
     * -1 marks an unknown duration, and position starts at -1 for the same reason.
     */
    public long duration = -1;

    public float playbackSpeed = 1.0f;

    /**
     * positionIncreased is also cleared by MediaControlStatus.disconnect.
     */
    public long lastPositionUpdateTime = 0;
    public boolean positionIncreased = false;
    /**
     * -1 means the session reported no action mask; the support checks then fall back to the flags
     * below or answer false.
     */
    public long playbackStateActions = -1;

    /**
     * Defaults to 0, which is PlaybackStateCompat.STATE_NONE.
     */
    public int playbackState;
    /**
     * These fallback flags are read by supportsNext and supportsPrevious only while
     * playbackStateActions is -1.
     */
    public boolean supportsPreviousFallback;
    public boolean supportsNextFallback;
    public boolean reserveSpaceForNext;
    public boolean reserveSpaceForPrevious;
    /**
     * May stay null; the custom action getters treat null as an empty list.
     */
    public ArrayList<CustomActionInfo> customActions = null;

    // exception related action
    public long previousAction = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    /**
     * Bits tested by supportsNext and supportsPrevious; the defaults are the skip actions.
     */
    public long nextAction = PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    /**
     * An empty artistName yields displaySubtitle when that is non-empty; otherwise artistName is
     * returned as is, which may be null or empty.
     */
    public String getArtist() {
        if (TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(displaySubtitle)) {
            return displaySubtitle;
        }
        return artistName;
    }

    /**
     * Returns null when the list is null or the index is at or past its end.
     */
    public CustomActionInfo getCustomAction(int index) {
        if (customActions != null && customActions.size() > index) {
            return customActions.get(index);
        }
        return null;
    }

    public int getCustomActionCount() {
        if (customActions == null) {
            return 0;
        }
        return customActions.size();
    }

    public long getDuration() {
        // Values above Integer.MAX_VALUE read as -1, the same as unknown; for example, 3000000000
        // gives -1. getPosition applies the same rule.
        return duration > Integer.MAX_VALUE ? -1 : duration;
    }

    public float getPlaybackSpeed() {
        // A negative speed reads as normal speed 1.
        return playbackSpeed < 0 ? 1f : playbackSpeed;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getPosition() {
        return position > Integer.MAX_VALUE ? -1 : position;
    }

    public String getTitle() {
        if (TextUtils.isEmpty(songTitle) && !TextUtils.isEmpty(displayTitle)) {
            return displayTitle;
        }
        return songTitle;
    }

    public boolean isPlaying() {
        return playbackState == STATE_PLAYING;
    }

    public boolean isPositionIncreased() {
        return positionIncreased;
    }

    public boolean isReserveSpaceForNext() {
        return reserveSpaceForNext;
    }

    public boolean isReserveSpaceForPrevious() {
        return reserveSpaceForPrevious;
    }

    /**
     * True when any bit of action is set in the mask, so a combined mask passes if the session
     * supports just one of its actions.
     */
    public boolean hasAction(long action) {
        if (playbackStateActions == -1) {
            return false;
        }
        return (playbackStateActions & action) != 0;
    }

    public boolean supportsSeekTo() {
        if (playbackStateActions == -1) {
            return false;
        }
        return (playbackStateActions & PlaybackStateCompat.ACTION_SEEK_TO) != 0;
    }

    /**
     * Tests nextAction, which is skip-to-next or fast-forward depending on the backend's exception
     * flags.
     */
    public boolean supportsNext() {
        if (playbackStateActions == -1) {
            return supportsNextFallback;
        }
        return (playbackStateActions & nextAction) != 0;
    }

    public boolean supportsPrevious() {
        if (playbackStateActions == -1) {
            return supportsPreviousFallback;
        }
        return (playbackStateActions & previousAction) != 0;
    }

    /**
     * Unknown values print as "STATE_VALUE : " followed by the number.
     */
    protected String stateName(int state) {
        switch (state) {
            case STATE_NONE:
                return "STATE_NONE";
            case STATE_STOPPED:
                return "STATE_STOPPED";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_PAUSED:
                return "STATE_PAUSED";
            case STATE_FAST_FORWARDING:
                return "STATE_FAST_FORWARDING";
            case STATE_REWINDING:
                return "STATE_REWINDING";
            case STATE_BUFFERING:
                return "STATE_BUFFERING";
            case STATE_ERROR:
                return "STATE_ERROR";
            case STATE_CONNECTING:
                return "STATE_CONNECTING";
            case STATE_SKIPPING_TO_PREVIOUS:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case STATE_SKIPPING_TO_NEXT:
                return "STATE_SKIPPING_TO_NEXT";
            case STATE_SKIPPING_TO_QUEUE_ITEM:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            default:
                return "STATE_VALUE : " + state;
        }
    }

    /**
     * Prints the derived supports values rather than the raw fallback flags.
     */
    @Override
    public String toString() {
        return "MediaSessionData{" +
                "songTitle='" + songTitle + '\'' +
                ", artistName='" + artistName + '\'' +
                ", displayTitle='" + displayTitle + '\'' +
                ", displaySubtitle='" + displaySubtitle + '\'' +
                ", description='" + description + '\'' +
                ", albumArt=" + albumArt +
                ", position=" + position +
                ", duration=" + duration +
                ", playbackSpeed=" + playbackSpeed +
                ", lastPositionUpdateTime=" + lastPositionUpdateTime +
                ", positionIncreased=" + positionIncreased +
                ", playbackStateActions=" + playbackStateActions +
                ", playbackState=" + stateName(playbackState) +
                ", supportsPrevious=" + supportsPrevious() +
                ", supportsNext=" + supportsNext() +
                ", supportsSeekTo=" + supportsSeekTo() +
                ", reserveSpaceForPrevious=" + reserveSpaceForPrevious +
                ", reserveSpaceForNext=" + reserveSpaceForNext +
                ", customActions=" + customActions +
                '}';
    }
}

/*
 * Base for the state of one control target. Subclasses provide volume, app info and session data,
 * and this class combines them with the active flag into a single ErrorType for callers.
 */
package com.samsung.android.mediacontroller.backend;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.mediacontroller.common.ControlTargetType;

public abstract class MediaControlStatus {
    public boolean active = false;

    public abstract ControlTargetType getTargetType();

    abstract public int getWarningVolume();

    abstract public int getCurrentVolume();

    abstract public boolean isBluetoothOutput();

    abstract public String getDisplayName();

    abstract public String getMediaId();

    abstract public MediaSessionData getSessionData();

    abstract public boolean isDnd();

    abstract public int getMaxVolume();

    abstract public MediaAppInfo getAppInfo();

    abstract public float getVolumeFraction();

    abstract public @NonNull Toggle getPlayPauseBlock();

    /**
     * Marks the target inactive and, if a session exists, clears its positionIncreased flag.
     */
    public void disconnect() {
        active = false;
        if (getSessionData() != null) {
            getSessionData().positionIncreased = false;
        }
    }

    /**
     * Order matters: an inactive target reports INVALID before anything else is checked. Without
     * an app package, a LOCAL target reports NO_MEDIA_APPS and any other target reports
     * NO_SESSION_INFO. With a package but no session, the result is NO_SESSION_INFO.
     */
    public ErrorType getControlState() {
        if (!active) {
            return ErrorType.INVALID;
        }

        boolean exist = getAppInfo() != null && !TextUtils.isEmpty(getAppInfo().appPackageName);
        MediaSessionData data = getSessionData();
        if (exist) {
            if (data == null) {
                return ErrorType.NO_SESSION_INFO;
            } else {
                if (data.getPlaybackState() == STATE_PLAYING) {
                    return ErrorType.SESSION_EXIST;
                }
                // A playing session already returned SESSION_EXIST even if it has no title.
                // getTitle and getArtist fall back to the display strings, so only a session with
                // both empty, and with duration and position below 1, counts as having no track; a
                // stopped state also counts.
                if (TextUtils.isEmpty(data.getTitle())
                        && TextUtils.isEmpty(data.getArtist())
                        && data.getDuration() < 1
                        && data.getPosition() < 1
                ) {
                    return ErrorType.NO_TRACK_INFO;
                }
                if (data.getPlaybackState() == STATE_STOPPED) {
                    return ErrorType.NO_TRACK_INFO;
                }
            }
            return ErrorType.SESSION_EXIST;
        } else {
            if (getTargetType() == ControlTargetType.LOCAL) {
                return ErrorType.NO_MEDIA_APPS;
            }
            return ErrorType.NO_SESSION_INFO;
        }
    }
}

/*
 * Turns a provider session Bundle into the MediaControlStatus that the UI reads. updateFromBundle
 * is the only step that fills in data: it reuses or creates the session and app objects, rebuilds
 * the action bits, and sets sessionState from what is present. The getters derive the display
 * name, target type and media id from that state. The volume, DND and Bluetooth getters return
 * fixed values.
 */
package com.samsung.android.mediacontroller.manager.wcs;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.bitmath.BitOps;
import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.common.SysUiWcsMediaConstants;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.Toggle;
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences;

public class WcsMediaControlInfo extends MediaControlStatus {

    public MediaSessionData mediaSessionData;
    public MediaAppInfo appInfo = null;
    public String deviceId;
    public String deviceName;
    public float volume;
    public int type = 0;
    /**
     * Stays INVALID until a non-null bundle is parsed. After that it is SESSION_EXIST or
     * NO_SESSION_INFO.
     */
    public ErrorType sessionState = ErrorType.INVALID;
    public String albumArtToken = "";
    public String appIconToken = "";
    Toggle playPauseBlock = new Toggle();
    public boolean localSession;
    /**
     * With a null bundle, the object has null session data and app info, and its state is INVALID.
     */
    public WcsMediaControlInfo() {
        this(null, null, null);
    }

    public WcsMediaControlInfo(Bundle sessionBundle, String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        updateFromBundle(sessionBundle);
    }

    @Override
    @NonNull
    public Toggle getPlayPauseBlock() {
        return playPauseBlock;
    }

    @Override
    public MediaAppInfo getAppInfo() {
        return appInfo;
    }

    private String getPackageNameOrEmpty() {
        return appInfo != null ? appInfo.appPackageName : "";
    }

    /**
     * Returns the localized not-connected string when deviceName is null or empty. The inner null
     * check cannot be reached at that point.
     */
    @Override
    public String getDisplayName() {
        if (TextUtils.isEmpty(deviceName)) {
            return MediaControlApp.instance.getString(R.string.WDS_MEDI_STATUS_NOT_CONNECTED_ABB);
        } else {
            return deviceName != null ? deviceName : "";
        }
    }

    private String getArtist() {
        return mediaSessionData == null ? "" : mediaSessionData.artistName;
    }

    /**
     * When a session exists, the localSession flag from the bundle picks LOCAL or REMOTE.
     * Otherwise the saved preference decides.
     */
    @Override
    public ControlTargetType getTargetType() {
        if (getControlState() == ErrorType.SESSION_EXIST) {
            if (this.localSession) {
                return ControlTargetType.LOCAL;
            }
            return ControlTargetType.REMOTE;
        }
        return MediaControlPreferences.getCurrentControlTargetType();
    }

    private String getTitle() {
        return mediaSessionData == null ? "" : mediaSessionData.songTitle;
    }

    /**
     * Needs both objects, and either an album-art token or a package name that is not empty.
     */
    private boolean hasSessionInfo() {
        if (mediaSessionData == null || appInfo == null) {
            return false;
        }
        return !TextUtils.isEmpty(albumArtToken) || !TextUtils.isEmpty(appInfo.appPackageName);
    }

    /**
     * Joins package, title and artist with no separator. For example, "a.b", "Song" and "Band"
     * give "a.bSongBand", and with no session data the result is "".
     */
    @Override
    public String getMediaId() {
        return getPackageNameOrEmpty() + getTitle() + getArtist();
    }

    @Override
    public float getVolumeFraction() {
        return volume;
    }

    @Override
    public MediaSessionData getSessionData() {
        return mediaSessionData;
    }

    @Override
    public boolean isDnd() {
        return false;
    }

    /**
     * Fixed at -1, as are getWarningVolume and getMaxVolume. Only getVolumeFraction gives a real
     * level.
     */
    @Override
    public int getCurrentVolume() {
        return -1;
    }

    @Override
    public ErrorType getControlState() {
        return sessionState;
    }

    @Override
    public int getWarningVolume() {
        return -1;
    }

    @Override
    public boolean isBluetoothOutput() {
        return false;
    }

    /**
     * type comes from the bundle's "type" value and is 0 when the key is missing.
     */
    public boolean isAllSessionsRemoved(){
        return type == SysUiWcsMediaConstants.TYPE_ALL_SESSION_REMOVED;
    }

    public void updateFromBundle(Bundle sessionBundle) {
        long mediaSessionActions = 0;
        // A null bundle clears the session data and app info but keeps sessionState, volume, type,
        // localSession and both tokens from the last update.
        if (sessionBundle == null) {
            mediaSessionData = null;
            appInfo = null;
            return;
        }
        // volume is -1.0 when the bundle has no "volume" key.
        this.volume = sessionBundle.getFloat("volume", -1.0f);
        this.localSession = sessionBundle.getBoolean("localSession", false);
        this.type = sessionBundle.getInt("type", 0);
        // Reuses the existing session object, so anyone holding it sees the new values.
        if (mediaSessionData == null) {
            mediaSessionData = new MediaSessionData();
        }
        mediaSessionData.songTitle = sessionBundle.getString("title", "");
        mediaSessionData.artistName = sessionBundle.getString("artist", "");
        mediaSessionData.playbackState = sessionBundle.getInt("playingState", 0);
        // Supported actions are built from the previous/next support flags
        if (sessionBundle.getBoolean("supportsPrevious", false)) {
            mediaSessionActions = BitOps.bitwiseOr(mediaSessionActions, mediaSessionData.previousAction);
        }
        if (sessionBundle.getBoolean("supportsNext", false)) {
            mediaSessionActions = BitOps.bitwiseOr(mediaSessionActions, mediaSessionData.nextAction);
        }
        mediaSessionData.playbackStateActions = mediaSessionActions;
        mediaSessionData.duration = sessionBundle.getLong("duration", -1);
        mediaSessionData.position = sessionBundle.getLong("position", -1);
        mediaSessionData.playbackSpeed = sessionBundle.getFloat("playbackSpeed", -1f);
        mediaSessionData.lastPositionUpdateTime = sessionBundle.getLong("lastPositionUpdateTime", 0L);
        // Set to true on every update, whatever the position values are.
        mediaSessionData.positionIncreased = true;
        if (appInfo == null) {
            appInfo = new MediaAppInfo();
        }
        appInfo.applicationLabel = sessionBundle.getString("appName", "");
        appInfo.appPackageName = sessionBundle.getString("packageName", "");
        // The same token is stored both in appInfo and in this object's appIconToken.
        appInfo.appIconToken = sessionBundle.getString("appIconToken", "");
        this.albumArtToken = sessionBundle.getString("albumArtToken", "");
        this.appIconToken = sessionBundle.getString("appIconToken", "");
        appInfo.controllable = true;
        // Runs last, after the tokens and package name are set, because hasSessionInfo reads them.
        if (hasSessionInfo()) {
            sessionState = ErrorType.SESSION_EXIST;
        } else {
            sessionState = ErrorType.NO_SESSION_INFO;
        }
    }

    @Override
    public String toString() {
        return "WCSMediaControlInfo{" +
                "mMediaSessionData=" + mediaSessionData +
                ", mMediaAppInfo=" + appInfo +
                ", mDeviceId='" + deviceId + '\'' +
                ", mDeviceName='" + deviceName + '\'' +
                ", mVolume=" + volume +
                ", mMediaId='" +
                ", mIsLocalSession=" + localSession + "}";
    }

    @Override
    public int getMaxVolume() {
        return -1;
    }
}

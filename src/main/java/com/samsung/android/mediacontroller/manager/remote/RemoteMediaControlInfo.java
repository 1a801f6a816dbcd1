/*
 * Holds the media state reported by a remote device and exposes it through the MediaControlStatus
 * getters, always reporting itself as a REMOTE control target. Public fields are written directly
 * by whoever receives remote updates, while the getters add fallbacks: getDisplayName fills in a
 * missing device name from preferences or the device model, and getControlState rejects inactive
 * or disconnected entries before deferring to the parent's logic.
 */
package com.samsung.android.mediacontroller.manager.remote;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.samsung.android.mediacontroller.common.ControlTargetType;
import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.Toggle;
import com.samsung.android.mediacontroller.h.DeviceProfile;
import com.samsung.android.mediacontroller.preferences.MediaControlPreferences;

public class RemoteMediaControlInfo extends MediaControlStatus {
    public MediaSessionData mediaSessionData = null;
    public MediaAppInfo mediaAppInfo = null;
    public boolean deviceConnected = false;
    public boolean bluetoothOutput = false;
    /**
     * The volume and playback-type fields stay at -1 until a value is assigned.
     */
    public int currentVolume = -1;
    public int maxVolume = -1;
    public int warningVolume = -1;
    public int playbackType = -1;
    public String deviceId;
    public String deviceName = "";
    public String sessionName;
    Toggle playPauseBlock = new Toggle();
    public String mediaId = "";
    public boolean connected = false;

    @Override
    public MediaAppInfo getAppInfo() {
        return mediaAppInfo;
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }

    @Override
    public String getDisplayName() {
        // The name is resolved in order of the remote-supplied name, the saved phone name, then
        // the model number, and each fallback is written back into deviceName so later calls skip
        // the lookups; for example, an empty deviceName with no saved name returns and caches the
        // model number.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = MediaControlPreferences.getSavedPhoneName();
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = DeviceProfile.INSTANCE.getModelNumber();
        }
        return deviceName == null ? "" : deviceName;
    }

    @NonNull
    @Override
    public Toggle getPlayPauseBlock() {
        return playPauseBlock;
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    @Override
    public ControlTargetType getTargetType() {
        return ControlTargetType.REMOTE;
    }

    @Override
    public MediaSessionData getSessionData() {
        return mediaSessionData;
    }

    @Override
    public int getWarningVolume() {
        return warningVolume;
    }

    @Override
    public boolean isBluetoothOutput() {
        return bluetoothOutput;
    }

    @Override
    public int getCurrentVolume() {
        return currentVolume;
    }

    @Override
    public boolean isDnd() {
        return deviceConnected;
    }

    @Override
    public float getVolumeFraction() {
        return -1.0f;
    }

    public String getUniqueMediaId() {
        // Pieces are joined without a separator between media id and package: mediaId "42",
        // package "com.app", title "Song" and artist "Band" give "42com.appSong_Band"; a null
        // title or artist appears as the text null.
        String uniqueMediaId = mediaId;
        if (getAppInfo() != null) {
            uniqueMediaId += getAppInfo().appPackageName;
        }
        if (getSessionData() != null) {
            uniqueMediaId += getSessionData().getTitle() + "_" + getSessionData().getArtist();
        }

        return uniqueMediaId;
    }

    @Override
    public ErrorType getControlState() {
        // The active check, inherited from MediaControlStatus, comes first, so an inactive entry
        // reports INVALID even when it is also disconnected.
        if (!active) {
            return ErrorType.INVALID;
        }

        if (!connected) {
            return ErrorType.NOT_CONNECTED;
        }

        return super.getControlState();
    }

    public void setMediaAppInfo(MediaAppInfo mediaAppInfo) {
        this.mediaAppInfo = mediaAppInfo;
    }

    public void setMediaSessionData(MediaSessionData mediaSessionData) {
        this.mediaSessionData = mediaSessionData;
    }

    @Override
    public String toString() {
        // Because this calls getControlState, the logged status reflects the same active and
        // connected checks.
        return "RemoteMediaControlInfo{" +
                "mDeviceMediaStatus=" + getControlState() +
                ", mMediaSessionData=" + mediaSessionData +
                ", mMediaAppInfo=" + mediaAppInfo +
                ", currentVolume=" + currentVolume +
                ", maxVolume=" + maxVolume +
                ", warningVolume=" + warningVolume +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", mediaId='" + mediaId + '\'' +
                '}';
    }
}

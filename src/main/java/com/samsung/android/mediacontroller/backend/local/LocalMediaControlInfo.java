package com.samsung.android.mediacontroller.backend.local;

import android.media.MediaMetadata;

import androidx.annotation.NonNull;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.R;
import com.samsung.android.mediacontroller.backend.MediaAppInfo;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaSessionData;
import com.samsung.android.mediacontroller.backend.Toggle;
import com.samsung.android.mediacontroller.common.ControlTargetType;

/**
 * Inherited getters are mapped onto this class's fields: getCurrentVolume returns currentVolume,
 * getMaxVolume returns maxVolume, getWarningVolume returns warningVolume, isDnd returns isDnd and
 * getMediaId returns mediaId.
 */
public class LocalMediaControlInfo extends MediaControlStatus {
    public int currentVolume;
    public int maxVolume;
    /**
     * 현재 DND 인지 제공.
     */
    public boolean isDnd = false;

    public int warningVolume;

    public boolean bluetoothOutput = false;

    // 현재 미디어 세션 데이터
    public MediaSessionData mediaSessionData = null;

    // 현재 미디어 앱의 Info 값
    public MediaAppInfo mediaAppInfo = null;

    // 현재 미디어 세션의 고유 아이디 값
    public String mediaId = "";
    /**
     * Created with the object, so getPlayPauseBlock never returns null.
     */
    Toggle playPauseBlock = new Toggle();

    /**
     * @return 로컬 컨트롤 타입 제공
     */
    @Override
    public ControlTargetType getTargetType() {
        return ControlTargetType.LOCAL;
    }

    @Override
    public int getCurrentVolume() {
        return currentVolume;
    }

    /**
     * 로컬 컨트롤에서는 재생 속도를 제공하지 않음
     */
    @Override
    public float getVolumeFraction() {
        // -1 means speed is not provided.
        return -1.0f;
    }

    @Override
    public String getDisplayName() {
        // Returns a localized label resource rather than a package name. The media app's package
        // is in mediaAppInfo.
        return MediaControlApp.instance.getString(R.string.sr_watch_text);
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
    public MediaAppInfo getAppInfo() {
        return mediaAppInfo;
    }

    @Override
    public String getMediaId() {
        return mediaId;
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
    public boolean isDnd() {
        return isDnd;
    }


    /**
     * 로컬 컨트롤에서는 사용하지 않음
     */
    public void setMetadata(MediaMetadata metadata) {
    }

    /**
     * 현재 컨트롤 되는 미디어에서 플레이하는 곡의 ID를 제공
     * ID가 변경되면 곡이 변경된 것
     */
    public String getFullMediaId() {
        // Song identity is mediaId, then the app package, then title_artist, with no separator
        // between the first parts. For example "7", "com.example.player", "Song" and "Band" give
        // "7com.example.playerSong_Band". A null title or artist appears as the text "null".
        String result = mediaId;

        if (getAppInfo() != null) {
            result += getAppInfo().appPackageName;
        }
        if (getSessionData() != null) {
            result += getSessionData().getTitle() + "_" + getSessionData().getArtist();
        }
        return result;
    }

    public void setMediaSessionData(MediaSessionData mediaSessionData) {
        this.mediaSessionData = mediaSessionData;
    }

    @Override
    public String toString() {
        return "LocalMediaControlInfo{" +
                "mDeviceMediaStatus=" + getControlState() +
                ", currentVolume=" + currentVolume +
                ", maxVolume=" + maxVolume +
                ", warningVolume=" + warningVolume +
                ", isDnd=" + isDnd +
                ", mMediaSessionData=" + mediaSessionData +
                ", mMediaAppInfo=" + mediaAppInfo +
                ", mediaId='" + mediaId + '\'' +
                '}';
    }

}

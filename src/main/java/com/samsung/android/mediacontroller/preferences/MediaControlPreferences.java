/*
 * Wraps one named preference store behind static accessors for the connected device id, the
 * current control target type, the block-list request time, the saved phone name and arbitrary
 * string keys. Every accessor goes through the lazily created singleton, so callers never hold an
 * instance themselves.
 */
package com.samsung.android.mediacontroller.preferences;

import android.util.Log;

import com.samsung.android.mediacontroller.common.BasePreference;
import com.samsung.android.mediacontroller.common.ControlTargetType;

public class MediaControlPreferences extends BasePreference {
    /**
     * The holder class is initialized only on the first getInstance call, and the JVM's
     * class-initialization guarantee makes that creation happen once even under concurrent calls.
     */
    private static class InstanceHolder {
        private static final MediaControlPreferences INSTANCE = new MediaControlPreferences();
    }

    public static MediaControlPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private MediaControlPreferences() {
        initialize("MediaControlPreferences");
    }

    public static String getConnectedDeviceId() {
        return getInstance().getString("CONNECTED_DEVICE_ID", "");
    }

    public static ControlTargetType getCurrentControlTargetType() {
        // Values are stored by enum name; a missing or unrecognized stored name falls back to
        // REMOTE.
        String storedName = getInstance().getString("CURRENT_CONTROL_TARGET_TYPE", ControlTargetType.REMOTE.name());
        for (ControlTargetType type : ControlTargetType.values()) {
            if (type.name().equals(storedName)) {
                return type;
            }
        }
        return ControlTargetType.REMOTE;
    }

    public static Boolean isBlockListRequestExpired() {
        // With nothing stored the saved time is 0, so the difference is the full current epoch
        // time and the list counts as expired.
        long savedTime = getInstance().getLong("LAST_REQUEST_TIME_OF_BLOCK_LIST", 0);
        long timeDiff = System.currentTimeMillis() - savedTime;
        // expired when the clock went backwards or more than one day has passed
        return timeDiff < 0 || timeDiff > 86400000L;
    }

    public static String getSavedPhoneName() {
        return getInstance().getString("SAVED_PHONE_NAME", "");
    }

    public static String getPreferenceString(String key) {
        return getInstance().getString(key, "");
    }

    public static void setConnectedDeviceId(String deviceId) {
        getInstance().setString("CONNECTED_DEVICE_ID", deviceId);
    }

    public static void setCurrentControlTargetType(ControlTargetType targetType) {
        Log.d("MediaControlPreferences", "setCurrentControlTargetType : " + targetType);
        getInstance().setString("CURRENT_CONTROL_TARGET_TYPE", targetType.name());
    }

    public static void setBlockListRequestTime(long requestTime) {
        getInstance().setLong("LAST_REQUEST_TIME_OF_BLOCK_LIST", requestTime);
    }

    public static void setSavedPhoneName(String deviceName) {
        getInstance().setString("SAVED_PHONE_NAME", deviceName);
    }

    public static void setPreferenceString(String key, String value) {
        getInstance().setString(key, value);
    }
}

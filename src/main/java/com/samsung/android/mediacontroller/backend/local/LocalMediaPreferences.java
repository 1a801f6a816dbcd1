/*
 * Static accessors over one lazily created preference store, named LocalMediaPreferences, holding
 * the last-used media app, a MediaBrowser connection failure count for each package and component,
 * and a saved unmute volume for each target. Keys are built by joining a fixed prefix with the
 * arguments.
 */
package com.samsung.android.mediacontroller.backend.local;

import com.samsung.android.mediacontroller.common.BasePreference;

public class LocalMediaPreferences extends BasePreference {
    public static LocalMediaPreferences getInstance() {
        return LocalMediaPreferencesHolder.instance;
    }

    ///////////////////////////////////////////////////////////////////
    // Preference APIS
    //////////////////////////////////////////////////////////////////
    public static String getLastMediaApp() {
        return getInstance().getString("LAST_MEDIA_APP", "");
    }

    /**
     * 연결 실패 횟수가 2회 이하이면 연결 가능한 것으로 판단
     *
     * @return result
     */
    public static boolean isBrowserServiceSupported(String packageName, String componentName) {

        // A count of 0, 1 or 2 means supported. Example: three failures in a row give 3 and return
        // false until one success writes 0 again.
        return getInstance().getInt("MEDIA_BROWSER_SERVICE_" + packageName + componentName, 0) <= 2;
    }

    public static int getUnMuteVolume(String targetAddress) {
        // Returns -1 when no volume has been stored for this target.
        return getInstance().getInt("UN_MUTE_VOLUME" + targetAddress, -1);
    }

    public static void setLastMediaApp(String packageName) {
        getInstance().setString("LAST_MEDIA_APP", packageName);
    }

    public static void updateBrowserServiceConnection(String packageName, String componentName, boolean isSuccess) {
        // Success resets the count to zero; a failure reads the current count and writes it back
        // plus one.
        if (isSuccess) {
            getInstance().setInt("MEDIA_BROWSER_SERVICE_" + packageName + componentName, 0);
        } else {
            int count = getInstance().
                    getInt("MEDIA_BROWSER_SERVICE_" + packageName + componentName, 0);
            getInstance().setInt("MEDIA_BROWSER_SERVICE_" + packageName + componentName, count + 1);
        }
    }

    public static void setUnMuteVolume(String targetAddress, int volume) {
        getInstance().setInt("UN_MUTE_VOLUME" + targetAddress, volume);
    }

    private LocalMediaPreferences() {
        initialize("LocalMediaPreferences");
    }

    private static class LocalMediaPreferencesHolder {
        private final static LocalMediaPreferences instance = new LocalMediaPreferences();
    }
}

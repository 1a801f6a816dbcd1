/*
 * Plain holder for one media app's icon, label, package name, icon token and controllable flag;
 * MediaControlStatus treats a non-empty package name as a sign that an app is present.
 */
package com.samsung.android.mediacontroller.backend;

import android.graphics.Bitmap;

public class MediaAppInfo {
    public Bitmap appIcon;
    public String applicationLabel;
    public String appPackageName;
    public String appIconToken;
    public boolean controllable;

    @Override
    public String toString() {
        return "MediaAppInfo{" +
                "appIcon=" + appIcon +
                ", applicationLabel='" + applicationLabel + '\'' +
                ", appPackageName='" + appPackageName + '\'' +
                ", appIconToken='" + appIconToken + '\'' +
                ", controllable=" + controllable +
                '}';
    }
}

/*
 * Builds one media app entry from one of three sources: a package name, an installed app with its
 * session token, or a media browser service. Each constructor fills the label and icon from the
 * package manager. The token and service constructors leave the other source at its default, so a
 * caller can tell the two kinds apart by which of sessionToken and serviceComponent is set.
 * toBitmap turns any icon drawable into a Bitmap for the icon field.
 */
package com.samsung.android.mediacontroller.manager.local.localsession;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;

/**
 * One media app on the watch: its label and icon, and either the token of its active session or
 * the component of its media browser service.
 */
public class MediaAppDetails {
    public String packageName;
    public String appName;
    public Bitmap icon;
    /**
     * Class name of the browser service, empty when the app is not known by its service. Part of
     * the browser-service preference key.
     */
    public String componentName = "";
    public ComponentName serviceComponent = null;
    public MediaSession.Token sessionToken = null;
    public boolean browserServiceSupported = false;

    public MediaAppDetails(Context context, String packageName) {
        this.packageName = packageName;
        // The package name serves as the label until the lookup succeeds, so a failed lookup still
        // leaves a usable name.
        this.appName = packageName;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            appName = packageManager.getApplicationLabel(info).toString();
            icon = toBitmap(packageManager.getApplicationIcon(info));
        } catch (Exception e) {
            // an app that is not installed keeps its package name as label and has no icon
        }
    }

    public MediaAppDetails(ApplicationInfo info, PackageManager packageManager, Resources resources, MediaSession.Token sessionToken) {
        packageName = info.packageName;
        appName = packageManager.getApplicationLabel(info).toString();
        icon = toBitmap(packageManager.getApplicationIcon(info));
        this.sessionToken = sessionToken;
    }

    public MediaAppDetails(ServiceInfo info, PackageManager packageManager, Resources resources) {
        packageName = info.packageName;
        appName = info.applicationInfo.loadLabel(packageManager).toString();
        icon = toBitmap(info.applicationInfo.loadIcon(packageManager));
        // serviceComponent and componentName both come from the service's class name, so they
        // always agree.
        serviceComponent = new ComponentName(info.packageName, info.name);
        componentName = info.name;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as it is; any other drawable is drawn into a
        // new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        // Drawables without an intrinsic size report -1, which is raised to 1, so a colour
        // drawable becomes a 1x1 bitmap.
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, since draw paints into the bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public String toString() {
        // Only whether a token exists is printed, not the token itself.
        return "MediaAppDetails{" + packageName + ", " + appName + ", token=" + (sessionToken != null)
                + ", service=" + serviceComponent + "}";
    }
}

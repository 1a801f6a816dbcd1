/*
 * Finds every installed service that declares the media browser service intent action and wraps
 * each one in a MediaAppDetails. call simply runs that query, so the task can be handed to an
 * executor just like the active-session query.
 */
package com.samsung.android.mediacontroller.manager.local.localsession;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressLint("QueryPermissionsNeeded")
public class MediaServiceQueryTask implements Callable<List<MediaAppDetails>> {

    private final PackageManager packageManager;

    private final Resources resources;


    public MediaServiceQueryTask(PackageManager packageManager, Resources resources) {
        this.packageManager = packageManager;
        this.resources = resources;
    }

    /**
     * Query all media browser services.
     * @return List<MediaAppDetails>
     */
    private List<MediaAppDetails> queryMediaServices() {
        ArrayList<MediaAppDetails> mediaServiceList = new ArrayList<>();
        Intent serviceIntent = new Intent("android.media.browse.MediaBrowserService");
        // GET_RESOLVED_FILTER asks the PackageManager to include the matched intent filter in each
        // ResolveInfo; a null or empty result yields an empty list.
        List<ResolveInfo> services = packageManager.queryIntentServices(serviceIntent, PackageManager.GET_RESOLVED_FILTER);
        if (services != null && !services.isEmpty()) {
            for (ResolveInfo info : services) {
                // Failures are caught per entry, so one service whose details cannot be built is
                // logged and skipped while the rest are still returned.
                try {
                    MediaAppDetails details = new MediaAppDetails(info.serviceInfo, packageManager, resources);
                    mediaServiceList.add(details);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaServiceList;
    }

    @Override
    public List<MediaAppDetails> call() {
        return queryMediaServices();
    }
}

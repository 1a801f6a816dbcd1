/*
 * Fetches the media sessions currently active on the device, as seen through the given listener
 * component, and converts them into MediaAppDetails entries through MediaAppDetailsBuilder. Being
 * a Callable, it can be handed to an executor, and each call runs a fresh query; PackageManager
 * and Resources are only passed through to the builder.
 */
package com.samsung.android.mediacontroller.manager.local.localsession;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ActiveSessionsQueryTask implements Callable<List<MediaAppDetails>> {

    private final ComponentName componentName;

    private final PackageManager packageManager;

    private final Resources resources;

    private final MediaSessionManager sessionManager;



    public ActiveSessionsQueryTask(
            MediaSessionManager sessionManager,
            ComponentName componentName,
            PackageManager packageManager,
            Resources resources) {
        this.sessionManager = sessionManager;
        this.componentName = componentName;
        this.packageManager = packageManager;
        this.resources = resources;
    }

    @Override
    public List<MediaAppDetails> call() {
        List<MediaController> activeSessions;
        // getActiveSessions throws SecurityException, a RuntimeException, when the component lacks
        // notification-listener access; the error is logged and an empty list is returned instead
        // of propagating.
        try {
            activeSessions = sessionManager.getActiveSessions(componentName);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return MediaAppDetailsBuilder.buildMediaAppDetails(activeSessions, packageManager, resources);
    }
}

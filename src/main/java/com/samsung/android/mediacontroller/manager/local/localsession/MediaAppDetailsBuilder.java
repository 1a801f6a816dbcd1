package com.samsung.android.mediacontroller.manager.local.localsession;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.session.MediaController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaAppDetailsBuilder {

    /**
     * Convert a list of Collection<MediaController> to a List<MediaAppDetails> object.
     * @param mediaControllers a list of MediaController from active sessions
     * @param packageManager the PackageManager instance
     * @param resources the Resources instance
     * @return the List of MediaAppDetails
     */
    public static List<MediaAppDetails> buildMediaAppDetails(Collection<MediaController> mediaControllers, PackageManager packageManager, Resources resources) {
        // The output keeps input order with one entry per controller, so two sessions from one
        // package give two entries. Empty input gives an empty list.
        ArrayList<MediaAppDetails> activeSessionList = new ArrayList<>();

        for (MediaController controller : mediaControllers) {
            String packageName = controller.getPackageName();
            ApplicationInfo info;

            try {
                // A session whose package no longer resolves, for example after an uninstall, is
                // skipped instead of failing the whole build.
                info = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                continue;
            }

            activeSessionList.add(new MediaAppDetails(info, packageManager, resources, controller.getSessionToken()));
        }

        return activeSessionList;
    }
}

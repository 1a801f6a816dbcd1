package com.google.android.gms.common.i;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.util.i;

/**
 * Wraps the held context's PackageManager so that callers can make package lookups without holding
 * a Context themselves.
 */
public class a {
    private final Context a;

    public a(@RecentlyNonNull Context context) {
        this.a = context;
    }

    @RecentlyNonNull
    public ApplicationInfo a(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    @RecentlyNonNull
    public CharSequence b(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with flags 0 before reading the label. An uninstalled
        // package throws NameNotFoundException.
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @RecentlyNonNull
    public PackageInfo c(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    // Checks whether the package belongs to the given uid.
    @TargetApi(19)
    public final boolean d(int uid, @RecentlyNonNull String packageName) {
        // When i.c() is true, AppOpsManager.checkPackage decides the result. It throws
        // SecurityException when the package is not owned by uid, and that is turned into false.
        if (i.c()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.a.getSystemService("appops");
                if (appOpsManager == null) {
                    // This NullPointerException is not caught by the SecurityException handler, so
                    // it reaches the caller.
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // A null packageName or a null package list for the uid gives false. A match needs
            // exact string equality.
            String[] packagesForUid = this.a.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesForUid != null) {
                for (int i = 0; i < packagesForUid.length; i++) {
                    if (packageName.equals(packagesForUid[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}

// Stand-in for the watch's own Wear library (a host library, not served): the per-activity
// ambient controller that androidx.wear.ambient.AmbientModeSupport creates and drives. It keeps
// the ambient state; the watch's system (here a test or host) finds it with forActivity and calls
// enterAmbient, updateAmbient and exitAmbient, which reach the activity's ambient callback.
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.WeakHashMap;

public class WearableActivityController {
    /** Receives the ambient changes; AmbientModeSupport subclasses it. */
    public static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {
        }

        public void onUpdateAmbient() {
        }

        public void onExitAmbient() {
        }

        public void onInvalidateAmbientOffload() {
        }
    }

    private static final Map<Activity, WearableActivityController> sControllers =
            new WeakHashMap<>();

    private final String mTag;
    private final Activity mActivity;
    private final AmbientCallback mCallback;
    private boolean mAmbientEnabled;
    private boolean mAmbientOffloadEnabled;
    private boolean mAutoResumeEnabled = true;
    private boolean mResumed;
    private boolean mAmbient;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        mTag = tag;
        mActivity = activity;
        mCallback = callback;
    }

    /** The controller of activity between its onCreate and onDestroy, else null. */
    public static WearableActivityController forActivity(Activity activity) {
        return sControllers.get(activity);
    }

    public void onCreate() {
        sControllers.put(mActivity, this);
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        sControllers.remove(mActivity);
    }

    public void setAmbientEnabled() {
        mAmbientEnabled = true;
    }

    public void setAmbientOffloadEnabled(boolean enabled) {
        mAmbientOffloadEnabled = enabled;
    }

    public void setAutoResumeEnabled(boolean enabled) {
        mAutoResumeEnabled = enabled;
    }

    public boolean isAmbient() {
        return mAmbient;
    }

    /**
     * Puts a resumed, ambient-enabled activity into ambient and calls onEnterAmbient with details
     * (e.g. the AmbientModeSupport burn-in and low-bit extras). Returns false, doing nothing,
     * otherwise or when already ambient.
     */
    public boolean enterAmbient(Bundle details) {
        if (!mAmbientEnabled || !mResumed || mAmbient) {
            return false;
        }
        mAmbient = true;
        mCallback.onEnterAmbient(details);
        return true;
    }

    /** The periodic ambient refresh (about once a minute on a watch): calls onUpdateAmbient. */
    public void updateAmbient() {
        if (mAmbient) {
            mCallback.onUpdateAmbient();
        }
    }

    /** Leaves ambient and calls onExitAmbient; nothing when not ambient. */
    public void exitAmbient() {
        if (mAmbient) {
            mAmbient = false;
            mCallback.onExitAmbient();
        }
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + mTag + ": ambientEnabled=" + mAmbientEnabled + " ambient=" + mAmbient
                + " resumed=" + mResumed + " offloadEnabled=" + mAmbientOffloadEnabled
                + " autoResumeEnabled=" + mAutoResumeEnabled);
    }
}

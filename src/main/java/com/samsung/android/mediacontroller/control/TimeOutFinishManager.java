/*
 * Closes every registered AmbientActivity after media has stayed inactive for a while, tracking a
 * start time plus a duration rather than scheduling a timer. While the screen is off, a WCS state
 * listener turns each status change into onMediaPlaying or onMediaPaused, and a WCS all-removed
 * callback finishes everything at once. checkFinish, called from outside, compares the clock with
 * the deadline and finishes the activities once it has passed. onScreenOn and onDestroy undo the
 * subscription.
 */
package com.samsung.android.mediacontroller.control;

import com.samsung.android.mediacontroller.backend.ErrorType;
import com.samsung.android.mediacontroller.backend.MediaControlStatus;
import com.samsung.android.mediacontroller.backend.MediaStatusListener;
import com.samsung.android.mediacontroller.logging.Logger;
import com.samsung.android.mediacontroller.manager.wcs.WcsMediaSessionManager;
import com.samsung.android.mediacontroller.base.AmbientActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Finishes all registered activities once media stays inactive too long. timeoutMinutes holds the
 * timeout in minutes, -1 means no timer, and startTime -1 means stopped.
 */
public class TimeOutFinishManager {
    private final Logger log = new Logger("TimeOutFinishManager");
    private final ArrayList<AmbientActivity> activities = new ArrayList<>();
    /**
     * Starts at 0, which isTimeout treats like -1: any value below 1 means no running timer.
     */
    private long startTime = 0;
    private int timeoutMinutes = -1;
    private final TimeUnit timeUnit = TimeUnit.MINUTES;
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finishAll();
        }
    };
    private WcsMediaSessionManager wcsManager;
    /**
     * A present but paused session allows 2 minutes; no session at all allows 1 minute.
     */
    private final MediaStatusListener playbackListener = new MediaStatusListener() {

        @Override
        public void onStatusChanged(MediaControlStatus status) {
            if (status.getControlState() == ErrorType.SESSION_EXIST) {
                if (status.getSessionData().isPlaying()) {
                    onMediaPlaying();
                } else {
                    onMediaPaused(2);
                }
            } else {
                onMediaPaused(1);
            }
        }
    };
    /**
     * An exception from any finish call is caught outside the loop, so the remaining activities
     * are not finished in that pass.
     */
    private final Runnable finishAllTask = () -> {
        log.warn("media not playing timeout! --> finish all MediaController Activities / size : " + activities.size());

        try {
            for (AmbientActivity activity : activities) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    private boolean subscribed = false;

    public static TimeOutFinishManager getInstance() {
        return TimeOutFinishManagerHolder.INSTANCE;
    }

    /**
     * Looked up lazily, so onDestroy finds null and does nothing if neither screen event ever ran.
     */
    private WcsMediaSessionManager getWcsManager() {
        if (wcsManager == null) {
            wcsManager = WcsMediaSessionManager.getInstance();
        }

        return wcsManager;
    }

    /**
     * Duplicates are ignored; a new activity restarts a running countdown from now through
     * resetTimer.
     */
    public void addActivity(AmbientActivity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
            log.debug("added " + activity.getComponentName());
            resetTimer();
        }
    }

    /**
     * Clearing both fields after finishing makes later calls report no timeout until media pauses
     * again.
     */
    public void checkFinish() {
        if (isTimeout()) {
            log.info("checkFinish - time out! finish all activities");
            finishAllTask.run();
            timeoutMinutes = -1;
            startTime = -1;
        } else if (startTime > 0) {
            final long remains = startTime + timeUnit.toMillis(timeoutMinutes) - System.currentTimeMillis();
            log.info("checkFinish - remains : " + TimeUnit.MILLISECONDS.toSeconds(remains) + " sec");
        }
    }

    public boolean isTimeout() {
        // Example: a 2 minute pause starting at 1,000,000 ms gives a deadline of 1,120,000 ms, and
        // the result turns true only strictly after it.
        return startTime > 0 && startTime + timeUnit.toMillis(timeoutMinutes) < System.currentTimeMillis();
    }

    public void onDestroy() {
        log.info("onDestroy");
        if (wcsManager != null) {
            // The key must match the one passed to addActiveKey in onScreenOff.
            wcsManager.getControlBackend().stopKey(log.getTag() + hashCode());
            wcsManager.getControlBackend().removeStateListener(playbackListener);
            subscribed = false;
            wcsManager.removeAllRemovedCallback(finishTask);
        }
    }

    /**
     * Repeating the current duration keeps the original start. A new duration keeps a running
     * start time: paused with 2 minutes at T, then no session at T+30 s, gives 1 minute from T, so
     * 30 s remain.
     */
    public void onMediaPaused(int minutes) {
        if (timeoutMinutes == minutes) {
            log.debug("skipped - timer already running " + timeoutMinutes);
            return;
        }

        if (timeoutMinutes == -1 || startTime < 1) {
            startTime = System.currentTimeMillis();
        }

        timeoutMinutes = minutes;
        final long remains = startTime + timeUnit.toMillis(timeoutMinutes) - System.currentTimeMillis();
        log.info("onMediaPaused --> finish after : " + minutes + " " + timeUnit.toString() + " remains : " + remains + " ms");
    }

    public void onMediaPlaying() {
        timeoutMinutes = -1;
        startTime = -1;
        log.info("onMediaPlaying --> app finish timer stopped");
    }

    public void onScreenOff() {
        // The subscribed flag keeps repeated screen-off events from registering the listener and
        // callback twice.
        if (!subscribed) {
            log.info("onScreenOff - subscribe WCS");
            getWcsManager().getControlBackend().addActiveKey(log.getTag() + hashCode());
            getWcsManager().getControlBackend().addStateListener(playbackListener);
            getWcsManager().addAllRemovedCallback(finishTask);
            subscribed = true;
        }
    }

    public void onScreenOn() {
        log.info("onScreenOn - unsubscribe WCS");
        // Unsubscribes even if onScreenOff never subscribed.
        getWcsManager().getControlBackend().stopKey(log.getTag() + hashCode());
        getWcsManager().getControlBackend().removeStateListener(playbackListener);
        getWcsManager().removeAllRemovedCallback(finishTask);
        subscribed = false;
    }

    public void removeActivity(AmbientActivity activity) {
        activities.remove(activity);
        log.debug("removed " + activity.getComponentName());
    }

    /**
     * Does nothing while no duration is set, so adding an activity during playback never starts a
     * countdown.
     */
    public void resetTimer() {
        if (timeoutMinutes != -1) {
            startTime = System.currentTimeMillis();
            log.debug("app finish timer reset [" + timeoutMinutes + " " + timeUnit.toString() + "]");
        }
    }

    void finishAll() {
        finishAllTask.run();
    }

    private static class TimeOutFinishManagerHolder {
        private static final TimeOutFinishManager INSTANCE = new TimeOutFinishManager();
    }

    private TimeOutFinishManager() {
        log.info("is enabled : true");
    }
}

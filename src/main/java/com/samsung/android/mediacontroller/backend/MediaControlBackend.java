/*
 * Shared base for media control backends. Subclasses supply the transport commands, and this class
 * tracks which callers keep the backend active, holds the listener lists, reads per-package
 * exception flags from BlockPackageManager, and times position and seek updates. Callers take a
 * hold with addActiveKey or startChangeActivity and release it with removeActiveKey or stopKey;
 * onActive fires when the first key arrives and onIdle when the last one leaves. All timed steps
 * (seek reset, activity timeout, delayed update) are posted to the one handler, and the fields
 * they touch have no locking.
 */
package com.samsung.android.mediacontroller.backend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.mediacontroller.blocklist.BlockPackageManager;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class MediaControlBackend {
    private static final String TAG = "IMediaControlBackend";

    /**
     * Runs every delayed task of this class: the seek reset, the change-activity timeout and the
     * delayed playback update.
     */
    protected final Handler handler;

    // for change activity
    private static final String START_KEY_FOR_CHANGE_ACTIVITY = "START_KEY_FOR_CHANGE_ACTIVITY";

    // pending seek position
    private long seekPosition = 0;
    /**
     * Clears the pending seek 700 ms after the last accepted step, so the next
     * calculateSeekPosition starts again from the position it is given.
     */
    private final Runnable resetSeekAction = () -> seekPosition = 0;

    // register controller activity count
    private final HashSet<String> activeKeys = new HashSet<>();
    /**
     * Ends the one-second hold taken by startChangeActivity. It goes through stopKey so that
     * onIdle fires if no other key remains.
     */
    private final Runnable changeActivityTimeout = () -> {
        if (activeKeys.contains(START_KEY_FOR_CHANGE_ACTIVITY)) {
            stopKey(START_KEY_FOR_CHANGE_ACTIVITY);
        }
    };

    public MediaControlBackend(Handler handler) {
        this.handler = handler;
    }

    private void reportLeakedKeys() {
        if (activeKeys.size() > 0) {
            activeKeys.forEach((k) -> {
                Log.w(TAG, "backend lifecycle leaked : " + k);
            });
        }
    }

    abstract public void cancelResume();

    public abstract void sendNext();

    public abstract void sendPrevious();

    public abstract void sendToggleMute();

    abstract public void sendVolumeDown();

    abstract public void attachTarget(MediaStatusListener listener);

    abstract public void updateTargetActions(MediaStatusListener listener, boolean force, int... infoTypes);

    abstract public void updateTargetControls(MediaStatusListener listener, int... infoTypes);

    public void sendMediaKey(int keyCode) {
    }

    abstract public void sendCustomAction(String action, Bundle extras);

    protected abstract void onActive();

    protected abstract void onIdle();

    /**
     * The keys form a set. onActive runs only on the step from empty to non-empty, checked before
     * the add, so re-adding a key that is already held never triggers it, and one removal releases
     * it.
     */
    public void addActiveKey(String activeKey) {
        if (activeKeys.size() == 0) {
            onActive();
        }
        activeKeys.add(activeKey);
        Log.i(TAG, "start - add " + activeKey + " / " + activeKeys.size());
    }

    /**
     * The argument is only logged. The hold always uses the fixed START key, so overlapping calls
     * share one entry, and each call restarts the 1000 ms timeout.
     */
    public void startChangeActivity(String activeKey) {
        Log.i(TAG, "startChangeActivity called " + activeKey);
        addActiveKey(START_KEY_FOR_CHANGE_ACTIVITY);

        handler.removeCallbacks(changeActivityTimeout);
        handler.postDelayed(changeActivityTimeout, 1000);
    }

    public void stopKey(String removeKey) {
        removeActiveKey(removeKey, true);
    }

    /**
     * onIdle fires when the set ends empty and either the key was present or forceUpdate is set.
     * With forceUpdate, removing an unknown key while already idle calls onIdle again.
     */
    public void removeActiveKey(String removeKey, boolean forceUpdate) {
        boolean updateNeeded = activeKeys.contains(removeKey);
        activeKeys.remove(removeKey);

        if (activeKeys.size() == 0 && (forceUpdate || updateNeeded)) {
            onIdle();
        }
        Log.i(TAG, "stop - remove " + removeKey + " / " + activeKeys.size());
    }

    /**
     * The add methods keep each listener in these lists at most once; removing an absent listener
     * does nothing.
     */
    protected final ArrayList<MediaStatusListener> stateListeners = new ArrayList<>();
    protected final ArrayList<PlaybackStateListener> positionListeners = new ArrayList<>();

    abstract public void sendPause();

    public void addStateListener(MediaStatusListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void addPositionListener(PlaybackStateListener listener) {
        if (!positionListeners.contains(listener)) {
            positionListeners.add(listener);
        }
    }

    public void removeStateListener(MediaStatusListener listener) {
        stateListeners.remove(listener);
    }

    public void removePositionListener(PlaybackStateListener listener) {
        positionListeners.remove(listener);
    }

    /**
     * Drops every key without calling onIdle, after logging any that are still held, and then lets
     * the subclass reset itself.
     */
    public void reset() {
        reportLeakedKeys();

        activeKeys.clear();
        onReset();
    }

    protected abstract void onReset();

    // for exception handle
    private BlockPackageManager exceptionManager = null;
    /**
     * These per-package flags are filled by updateExceptionFlags and stay false until the
     * exception list has loaded.
     */
    protected boolean useTransportControl = false;
    protected boolean useRewind = false;
    protected boolean useForward = false;
    protected boolean blockPosition = false;
    protected boolean usePlayPause = false;

    /**
     * With useForward, the next button maps to fast-forward; with useRewind, the previous button
     * maps to rewind. MediaSessionData.supportsNext and supportsPrevious then test these bits
     * against the session's action mask.
     */
    protected void applySupportFlags(MediaSessionData sessionData) {
        if (useForward) {
            sessionData.nextAction = PlaybackStateCompat.ACTION_FAST_FORWARD;
        } else {
            sessionData.nextAction = PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (useRewind) {
            sessionData.previousAction = PlaybackStateCompat.ACTION_REWIND;
        } else {
            sessionData.previousAction = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
    }

    protected String describeExceptionResult() {
        return "mExceptionResult{" +
                "mExceptionUseTransportControl=" + useTransportControl +
                ", mExceptionUseRewind=" + useRewind +
                ", mExceptionUseForward=" + useForward +
                ", mExceptionBlockPosition=" + blockPosition +
                '}';
    }

    protected void initBlockManager(Context context) {
        exceptionManager = BlockPackageManager.getInstance(context);
    }

    /**
     * Without a manager, nothing changes. While the list is still loading, the call is queued
     * through requestVersion and repeated once loading finishes, possibly on the manager's loading
     * thread; until then the flags keep their old values.
     */
    protected void updateExceptionFlags(MediaControlStatus status, String target, boolean useWatch) {
        if (exceptionManager == null) {
            return;
        }

        if (!exceptionManager.initialized) {
            exceptionManager.requestVersion((c) -> {
                updateExceptionFlags(status, target, useWatch);
            });
            return;
        }

        useTransportControl = exceptionManager.isExceptionPackage("transport_control", target, useWatch);
        useRewind = exceptionManager.isExceptionPackage("prev_to_rw", target, useWatch);
        useForward = exceptionManager.isExceptionPackage("next_to_ff", target, useWatch);
        blockPosition = exceptionManager.isExceptionPackage("progress", target, useWatch);
        usePlayPause = exceptionManager.isExceptionPackage("use_playpause", target, useWatch);

        // The play/pause block is written to the status object's toggle rather than kept in a
        // field here.
        status.getPlayPauseBlock().setEnabled(exceptionManager.isExceptionPackage("block_playpause", target, useWatch));
    }

    /**
     * Unlike updateExceptionFlags, this never waits or queues; before loading ends it simply
     * answers false.
     */
    protected boolean isExceptionPackage(String listName, String target, boolean useWatch) {
        if (exceptionManager == null) {
            return false;
        }
        if (!exceptionManager.initialized) {
            return false;
        }
        return exceptionManager.isExceptionPackage(listName, target, useWatch);
    }

    // state for checkPlaybackUpdate
    private int retryCount = 0;
    private long lastTimestamp = 0;
    private boolean positionAdvanced = false;
    private String lastKey = "";
    private final Runnable delayedUpdate = this::onDelayedUpdate;

    /**
     * Decides whether a position update for key shows playback moving. A new key resets the state,
     * schedules one delayed update after 1000 ms when enabled, and returns false. For the same
     * key, an advancing update cancels any pending delayed update and resets the retry count. A
     * stalled one schedules at most three retries, one pending at a time, after 700, 1200 and 1700
     * ms (700 + 500 × retry).
     */
    protected boolean checkPlaybackUpdate(String key, long timestamp, boolean enabled) {
        if (TextUtils.equals(lastKey, key)) {
            // a pending seek counts as an updated position
            if (seekPosition != 0) {
                // A pending seek is stored as the last timestamp, so the next real timestamp is
                // compared against the seek target.
                lastTimestamp = seekPosition;
                return true;
            }
            // Equal timestamps count as not advancing; for example, 5000 followed by 5000 gives
            // false.
            positionAdvanced = lastTimestamp < timestamp;
            lastTimestamp = timestamp;

            if (positionAdvanced) {
                handler.removeCallbacks(delayedUpdate);
                retryCount = 0;
            } else {
                if (!handler.hasCallbacks(delayedUpdate) && retryCount < 3 && enabled) {
                    handler.postDelayed(delayedUpdate, 700 + 500L * retryCount);
                    retryCount++;
                }
            }
        } else {
            lastKey = key;
            positionAdvanced = false;
            lastTimestamp = 0;
            retryCount = 0;

            if (enabled) {
                handler.removeCallbacks(delayedUpdate);
                handler.postDelayed(delayedUpdate, 1000);
            }
        }
        return positionAdvanced;
    }

    /**
     * Target of the delayed updates; the base version does nothing, and subclasses can override it
     * to refresh their state.
     */
    public void onDelayedUpdate() {
        // NO-OP
    }

    abstract public void sendResume(Runnable runnable);

    abstract public void sendVolumeUp();

    abstract public void sendPlay();

    // accumulates seek offsets while a seek is pending and forwards the result to sendSeekTo
    public long calculateSeekPosition(long pos, long duration, long accPos) {
        // A negative position is rejected without touching the pending seek.
        if (pos < 0) {
            return -1;
        }

        // A new seek starts from pos rounded down to a multiple of 100, so its last digit is 0
        // (12345 becomes 12300). Later calls ignore pos while that seek is pending.
        if (seekPosition == 0) {
            seekPosition = (pos / 100) * 100;
        }

        // With no offset, or with a start below 100 that rounds to 0, the pending seek is dropped
        // and -1 is returned.
        if (accPos != 0 && seekPosition >= 1) {
            // The last decimal digit counts steps, and each step below 8 adds accPos plus one.
            // Trace with duration 60000 and accPos 5000: 12300 gives lastPos 0 and becomes 17301;
            // a second call within 700 ms gives lastPos 1 and becomes 22302.
            long lastPos = seekPosition % 10;
            if (lastPos < 0x8) {
                seekPosition = seekPosition + accPos + 1;
            }
            // Out of range returns -1 without calling sendSeekTo(); a scheduled reset still clears
            // the pending value, and one is scheduled when none is pending.
            if (seekPosition > duration || seekPosition < 1) {
                if (!handler.hasCallbacks(resetSeekAction)) {
                    handler.postDelayed(resetSeekAction, 700);
                }
                return -1;
            }

            // For lastPos 6 or 7, accPos is added a second time; for 8 it is added once with no
            // +1; for 9 it is added twice with no +1. Each of these extra adds happens only while
            // the sum stays strictly between 0 and duration.
            if (lastPos > 0x5 && seekPosition + accPos < duration && seekPosition + accPos > 0) {
                seekPosition = seekPosition + accPos;
            }
            if (lastPos > 0x8 && seekPosition + accPos < duration && seekPosition + accPos > 0) {
                seekPosition = seekPosition + accPos;
            }

            // The accepted position is sent, and the 700 ms reset window restarts, so rapid
            // repeats keep adding to the same pending seek.
            sendSeekTo(seekPosition);

            handler.removeCallbacks(resetSeekAction);
            handler.postDelayed(resetSeekAction, 700);
            return seekPosition;
        }

        seekPosition = 0;
        return -1;
    }

    abstract public void sendSeekTo(long pos);

    abstract public void sendVolume(int volume);
}

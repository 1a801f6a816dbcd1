/*
 * Gives every control target one contract. Four abstract methods carry its type, its backend, its
 * latest status and its teardown, and every other method forwards to one of them or to the resume
 * and pause hooks. A subclass overrides only those core methods and hooks, and all the alias names
 * then follow with no further work.
 */
package com.samsung.android.mediacontroller.backend;

import com.samsung.android.mediacontroller.common.ControlTargetType;

/**
 * Holds one control target: its type, its backend, its latest status and its lifecycle. The
 * subclasses and callers use several names for each of these; each role has one carrier here and
 * the other names lead to it.
 */
public abstract class ControlBackendProvider {

    public abstract ControlTargetType getTargetType();

    public abstract MediaControlBackend getBackend();

    /**
     * May be null until the backend reports its first status.
     */
    public abstract MediaControlStatus getCurrentStatus();

    public abstract void destroy();

    /**
     * Called when the screen leaves ambient mode; nothing by default.
     */
    public void resume() {
    }

    /**
     * Called when the screen enters ambient mode; nothing by default.
     */
    public void pause() {
    }

    /**
     * Listener hooks do nothing unless a subclass overrides them, as RemoteBackendProvider does.
     */
    public void registerListener() {
    }

    public void unregisterListener() {
    }

    // The screen connects on a screen-on start and disconnects on a screen-off stop.
    public void connect() {
        // A subclass that overrides only resume also changes what connect does.
        resume();
    }

    public void disconnect() {
        // disconnect and onPause both end in pause, so overriding pause covers both.
        pause();
    }

    public void onPause() {
        pause();
    }

    /**
     * Unlike onPause, onStop forwards to nothing.
     */
    public void onStop() {
    }

    public ControlTargetType getControlTargetType() {
        return getTargetType();
    }

    public ControlTargetType getManagerTargetType() {
        return getTargetType();
    }

    public MediaControlBackend getControlBackend() {
        return getBackend();
    }

    public MediaControlBackend getSessionManager() {
        return getBackend();
    }

    public MediaControlBackend getMediaControlBackend() {
        return getBackend();
    }

    public MediaControlStatus getMediaInfo() {
        return getCurrentStatus();
    }

    public MediaControlStatus getMediaSessionInfo() {
        return getCurrentStatus();
    }

    public MediaControlStatus getCurrentInfo() {
        return getCurrentStatus();
    }

    public MediaControlStatus getCurrentControlInfo() {
        return getCurrentStatus();
    }

    /**
     * release and destroy are one operation, so override destroy, not release.
     */
    public void release() {
        destroy();
    }
}

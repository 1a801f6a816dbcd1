/*
 * Lists the action ids handled, each constant carrying the exact string registered with and
 * received from Bixby.
 */
package com.samsung.android.mediacontroller.bixbyaction;

public enum ActionType {
    NONE(""),
    PLAY_MUSIC("PlayMusic"),
    RESUME_MUSIC("ResumeMusic"),
    STOP_MUSIC("StopMusic"),
    PAUSE_MUSIC("PauseMusic"),
    SKIP_SONG("SkipSong"),
    PREVIOUS_SONG("PreviousSong"),
    REPLAY_CURRENT_SONG("ReplayCurrentSong");

    public final String value;

    ActionType(String value) {
        this.value = value;
    }


    /**
     * Linear scan with an exact, case-sensitive match; null or unmatched input gives NONE, e.g.
     * "playmusic" gives NONE.
     */
    public static ActionType fromValue(String string) {
        for (ActionType action : values()) {
            if (action.value.equals(string)) {
                return action;
            }
        }
        return NONE;
    }
}

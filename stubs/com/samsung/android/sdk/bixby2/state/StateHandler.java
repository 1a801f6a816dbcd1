// Stand-in for the voice-assistant SDK: where the app registers the callback the assistant asks
// for the app's state.
package com.samsung.android.sdk.bixby2.state;

public class StateHandler {
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Host side: the callback the assistant asks for the app state. */
    public Callback getCallback() {
        return callback;
    }

    public abstract static class Callback {
        public abstract String onAppStateRequested();
    }
}

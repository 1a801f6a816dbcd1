// Stand-in for the watch's own Wear library (a host library, not served): its input-device API,
// through which androidx.wear.input learns the watch's hardware (stem) buttons. The watch's system
// (here a test or host) declares each button with setButton; getButtonInfo answers a button's
// position on the screen under the keys androidx.wear.input reads ("x_key", "y_key").
package com.google.android.wearable.input;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class WearableInputDevice {
    private static final Map<Integer, float[]> sButtons = new HashMap<>();

    private WearableInputDevice() {
    }

    /** Declares a button with key code keyCode at (x, y) in screen pixels. */
    public static synchronized void setButton(int keyCode, float x, float y) {
        sButtons.put(keyCode, new float[] {x, y});
    }

    /** Removes every declared button. */
    public static synchronized void clearButtons() {
        sButtons.clear();
    }

    /** The position of the button with key code keyCode, or null when the watch has no such button. */
    public static synchronized Bundle getButtonInfo(Context context, int keyCode) {
        // Only buttons declared through setButton are answered, so with none declared every key
        // code gives null.
        float[] position = sButtons.get(keyCode);
        if (position == null) {
            return null;
        }
        Bundle info = new Bundle();
        info.putFloat("x_key", position[0]);
        info.putFloat("y_key", position[1]);
        return info;
    }
}

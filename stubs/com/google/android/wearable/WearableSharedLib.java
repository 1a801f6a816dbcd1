// Stand-in for the watch's own Wear library (a host library, not served): its version, which
// androidx.wear.input reads. Version 1 is the first with the input-device API
// (com.google.android.wearable.input.WearableInputDevice), through which it finds the hardware
// buttons; the ambient controller is in com.google.android.wearable.compat.
package com.google.android.wearable;

public final class WearableSharedLib {
    private WearableSharedLib() {
    }

    public static int version() {
        // A fixed version, where the real library reports the one installed on the watch.
        return 1;
    }
}

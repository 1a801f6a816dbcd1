// Stand-in for the watch's own Wear library (a host library, not served): its version, which
// androidx.wear.input reads. Version 0 is a library without the input-device API (that came in
// version 1), so androidx.wear.input finds no hardware buttons through it; this stand-in offers
// only the ambient controller.
package com.google.android.wearable;

public final class WearableSharedLib {
    private WearableSharedLib() {
    }

    public static int version() {
        return 0;
    }
}

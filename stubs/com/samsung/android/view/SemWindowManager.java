// Stand-in for the vendor framework's window manager (not on public Android): its display
// screenshot. The display's pixels, which may belong to other apps, cannot be read by an app
// through public calls, so the capture always fails and returns null, as the real one does on
// failure; the caller then dims its background instead of blurring it.
package com.samsung.android.view;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class SemWindowManager {
    private static final SemWindowManager sInstance = new SemWindowManager();

    private SemWindowManager() {
    }

    public static SemWindowManager getInstance() {
        return sInstance;
    }

    public Bitmap screenshot(int displayId, int layer, boolean flag, Rect crop, int width,
            int height, boolean flag2) {
        return null;
    }
}

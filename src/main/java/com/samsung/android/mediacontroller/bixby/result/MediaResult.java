/*
 * Success result with a playing-media record attached; its initializer sets SUCCESS after the
 * superclass leaves result empty.
 */
package com.samsung.android.mediacontroller.bixby.result;

import androidx.annotation.Keep;

@Keep
public class MediaResult extends BixbyResult {
    @Keep
    public CurrentPlayingData currentPlaying = new CurrentPlayingData();

    {
        result = SUCCESS;
    }

    @Keep
    public MediaResult() {
    }

}

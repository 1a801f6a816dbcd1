/*
 * Plain holder for the playing media's title, artist, package and activity name, each defaulting
 * to an empty string.
 */
package com.samsung.android.mediacontroller.bixby.result;

import androidx.annotation.Keep;

@Keep
public class CurrentPlayingData {
    @Keep
    public String title = "";

    @Keep
    public String artist = "";

    @Keep
    public String packageName = "";

    @Keep
    public String activityName = "";
}

/*
 * Gson model of the whole exception list: a version string, which BlockPackageManager compares as
 * an integer, and the named entries.
 */
package com.samsung.android.mediacontroller.blocklist.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlockData {
    @SerializedName("version")
    public String version;
    @SerializedName("exceptions")
    public List<BlockPackageData> exceptions;

    @Override
    public String toString() {
        return "BlockData{" +
                "version='" + version + '\'' +
                ", exceptions=" + exceptions +
                '}';
    }
}

/*
 * Gson model of one named exception entry: its name, matched exactly against a list name, and the
 * package names it covers on the phone and on the watch.
 */
package com.samsung.android.mediacontroller.blocklist.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlockPackageData {
    @SerializedName("name")
    public String name;
    @SerializedName("phone")
    public List<String> phone;
    @SerializedName("watch")
    public List<String> watch;

    @Override
    public String toString() {
        return "BlockPackageData{" +
                "name=" + name +
                ", phone=" + phone +
                ", watch=" + watch +
                '}';
    }
}

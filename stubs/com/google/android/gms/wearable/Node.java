// Stand-in for the Wear data layer's Node: one device (or process) on the data layer network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    /** True when the node is directly connected (not through the cloud). */
    boolean isNearby();
}

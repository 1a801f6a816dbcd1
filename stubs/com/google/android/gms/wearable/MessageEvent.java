// Stand-in for the Wear data layer's MessageEvent: one message as the receiving node sees it.
package com.google.android.gms.wearable;

/**
 * Lacks getRequestId, which the library's MessageEvent has.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}

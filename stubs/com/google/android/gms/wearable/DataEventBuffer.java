// Stand-in for the Wear data layer's DataEventBuffer. The in-process data layer (DataLayerNetwork)
// keeps no data items, so onDataChanged is never called and this type only completes the signature.
package com.google.android.gms.wearable;

/**
 * Empty, unlike the library's buffer, which iterates DataEvents.
 */
public final class DataEventBuffer {
    private DataEventBuffer() {
    }
}

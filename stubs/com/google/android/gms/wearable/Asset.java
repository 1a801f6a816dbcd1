// Stand-in for the Wear data layer's Asset: a blob of bytes a DataClient can open as a stream.
package com.google.android.gms.wearable;

public final class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    byte[] getBytes() {
        return data;
    }
}

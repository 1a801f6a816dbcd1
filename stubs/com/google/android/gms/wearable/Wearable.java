// Stand-in for the Wear data layer's Wearable entry point: hands out clients of the in-process
// DataLayerNetwork and tells the network which app context receives messages for the local node.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        // Each getter also attaches the app for message delivery, a step the library needs no call
        // for.
        DataLayerNetwork.attachContext(context);
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        DataLayerNetwork.attachContext(context);
        return new NodeClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        DataLayerNetwork.attachContext(context);
        return new CapabilityClient();
    }

    public static DataClient getDataClient(Context context) {
        DataLayerNetwork.attachContext(context);
        return new DataClient();
    }
}

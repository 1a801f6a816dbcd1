// Stand-in for the Wear data layer's WearableListenerService. DataLayerNetwork creates the app's
// declared subclass once (base context + onCreate) and calls onMessageReceived on its delivery
// HandlerThread; the other callbacks are only there for subclasses to override.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, where the library's service returns the binder that Play services
        // connects to.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }

    void attachForDataLayer(Context base) {
        attachBaseContext(base);
    }
}

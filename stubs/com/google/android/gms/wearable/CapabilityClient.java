// Stand-in for the Wear data layer's CapabilityClient: capability look-ups and change listeners
// over the in-process DataLayerNetwork. Listeners are called on the main thread.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    CapabilityClient() {
    }

    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return DataLayerNetwork.capability(capability, nodeFilter == FILTER_REACHABLE);
    }

    public Task<Map<String, CapabilityInfo>> getAllCapabilities(int nodeFilter) {
        return DataLayerNetwork.allCapabilities(nodeFilter == FILTER_REACHABLE);
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        return DataLayerNetwork.addListener(listener, capability);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return DataLayerNetwork.removeListener(listener);
    }
}

// Stand-in for the Wear data layer's MessageClient: sends a message from the local node through the
// in-process DataLayerNetwork. The Task fails (ApiException 4000) when the target is not connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

/**
 * Only sendMessage is offered here, while the library's client also registers message listeners.
 */
public class MessageClient {
    MessageClient() {
    }

    /** The result is the request id of the message. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return DataLayerNetwork.sendMessage(DataLayerNetwork.getLocalNodeId(), nodeId, path, data);
    }
}

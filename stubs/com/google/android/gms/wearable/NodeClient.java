// Stand-in for the Wear data layer's NodeClient: the local node and the connected peers of the
// in-process DataLayerNetwork.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    public Task<Node> getLocalNode() {
        return DataLayerNetwork.localNode();
    }

    public Task<List<Node>> getConnectedNodes() {
        return DataLayerNetwork.connectedNodes();
    }
}

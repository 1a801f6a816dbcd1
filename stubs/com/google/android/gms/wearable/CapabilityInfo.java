// Stand-in for the Wear data layer's CapabilityInfo: a capability name and the nodes advertising it.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}

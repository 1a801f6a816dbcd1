// Stand-in for the watch's complication library: asks the watch face system to refresh a
// provider's complications. Here the requests are kept (per provider) for a run to read.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderUpdateRequester {
    private static final Map<ComponentName, List<Integer>> requests = new HashMap<>();

    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.provider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        // The ids are only recorded here and the context goes unused; the library has the system
        // ask the provider for fresh data.
        synchronized (requests) {
            List<Integer> ids = requests.computeIfAbsent(provider, k -> new ArrayList<>());
            for (int id : complicationIds) {
                ids.add(id);
            }
        }
    }

    /** Every id requested for this provider so far, in order. */
    public static List<Integer> getRequestedIds(ComponentName provider) {
        synchronized (requests) {
            List<Integer> ids = requests.get(provider);
            return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        }
    }
}

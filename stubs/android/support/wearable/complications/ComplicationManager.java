// Stand-in for the watch's complication library: the channel a provider sends its data through.
// Here it keeps the last data sent per complication id, for the host to read.
package android.support.wearable.complications;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class ComplicationManager {
    private final Map<Integer, ComplicationData> sent = new HashMap<>();

    public void updateComplicationData(int complicationId, ComplicationData data) throws RemoteException {
        synchronized (sent) {
            // The data is only stored here, whereas the library passes it on to the watch face
            // system.
            sent.put(complicationId, data);
        }
    }

    /** The last data the provider sent for this id; null if none (or null was sent). */
    public ComplicationData getComplicationData(int complicationId) {
        synchronized (sent) {
            return sent.get(complicationId);
        }
    }
}

// Stand-in for the watch's complication library: the provider service base class. The watch face
// system (the host) calls the three callbacks; here ComplicationHost does that directly.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {

    /** No binder: the host calls the callbacks on the instance (see ComplicationHost). */
    @Override
    public IBinder onBind(Intent intent) {
        // Null here, unlike the library, which returns the binder the system calls through.
        return null;
    }

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public void onComplicationDeactivated(int complicationId) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);
}

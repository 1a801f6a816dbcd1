// Stand-in for the app maker's analytics SDK (obfuscated names): the tracker. Nothing leaves the
// device here: the logs it is sent are kept, with the configured tracking id and version, for a
// run to read with getSentLogs().
package c.b.b.a.a;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {
    private static final f instance = new f();

    private final List<Map<String, String>> sent = new ArrayList<>();
    private Application application;
    private b_2 config;

    private f() {
    }

    public static f a() {
        return instance;
    }

    /** Initializes the SDK; a later call replaces the application and configuration. */
    public static void d(Application application, b_2 config) {
        synchronized (instance) {
            instance.application = application;
            instance.config = config;
        }
    }

    /** Sends one log; returns how many logs have been sent so far. */
    public synchronized int c(Map<String, String> log) {
        if (application == null || config == null) {
            throw new a("not initialized");
        }
        Map<String, String> copy = new HashMap<>(log);
        copy.put("tracking_id", config.getTrackingId());
        copy.put("version", config.getVersion());
        sent.add(copy);
        return sent.size();
    }

    public synchronized List<Map<String, String>> getSentLogs() {
        return new ArrayList<>(sent);
    }
}

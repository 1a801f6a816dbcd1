// Stand-in for the app maker's analytics SDK (obfuscated names): builds an event log as a map.
package c.b.b.a.a;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private final Map<String, String> log = new HashMap<>();

    public c_2() {
        log.put("type", "event");
    }

    /** Screen the event happened on. */
    public c_2 i(String screen) {
        log.put("screen", screen);
        return this;
    }

    /** Event id. */
    public c_2 g(String eventId) {
        log.put("event", eventId);
        return this;
    }

    /** Event name. */
    public c_2 h(String eventName) {
        log.put("name", eventName);
        return this;
    }

    /** Custom dimensions, kept as "dimension.<key>" entries. */
    public c_2 f(Map<String, String> dimension) {
        for (Map.Entry<String, String> entry : dimension.entrySet()) {
            log.put("dimension." + entry.getKey(), entry.getValue());
        }
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(log);
    }
}

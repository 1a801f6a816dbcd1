// Stand-in for the app maker's analytics SDK (obfuscated names): builds a screen-view log as a map.
package c.b.b.a.a;

import java.util.HashMap;
import java.util.Map;

public class e {
    private final Map<String, String> log = new HashMap<>();

    public e() {
        log.put("type", "screen");
    }

    /** Screen id. */
    public e g(String screen) {
        log.put("screen", screen);
        return this;
    }

    /** Custom dimensions, kept as "dimension.<key>" entries. */
    public e f(Map<String, String> dimension) {
        for (Map.Entry<String, String> entry : dimension.entrySet()) {
            log.put("dimension." + entry.getKey(), entry.getValue());
        }
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(log);
    }
}

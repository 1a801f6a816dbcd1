// Stand-in for the app maker's analytics SDK (obfuscated names): the configuration builder.
package c.b.b.a.a;

public class b_2 {
    private String trackingId;
    private String version;

    /** Tracking id. */
    public b_2 l(String trackingId) {
        this.trackingId = trackingId;
        return this;
    }

    /** App version reported with the logs. */
    public b_2 n(String version) {
        this.version = version;
        return this;
    }

    /** Finishes the configuration. */
    public b_2 a() {
        return this;
    }

    String getTrackingId() {
        return trackingId;
    }

    String getVersion() {
        return version;
    }
}

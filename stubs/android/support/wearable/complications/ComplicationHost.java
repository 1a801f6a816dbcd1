// Stand-in for the watch face system (the complication host): plays its part against one provider
// service instance, with a ComplicationManager that keeps what the provider sent per id.
package android.support.wearable.complications;

public class ComplicationHost {
    private final ComplicationProviderService provider;
    private final ComplicationManager manager = new ComplicationManager();

    public ComplicationHost(ComplicationProviderService provider) {
        this.provider = provider;
    }

    public void activate(int complicationId, int type) {
        provider.onComplicationActivated(complicationId, type, manager);
    }

    public void update(int complicationId, int type) {
        provider.onComplicationUpdate(complicationId, type, manager);
    }

    public void deactivate(int complicationId) {
        provider.onComplicationDeactivated(complicationId);
    }

    public ComplicationManager getManager() {
        return manager;
    }
}

// Stand-in for the voice-assistant SDK: the app's entry point. It keeps the registered action
// handlers and the state handler; AssistantHost plays the assistant against them.
package com.samsung.android.sdk.bixby2;

import android.content.Context;

import com.samsung.android.sdk.bixby2.action.ActionHandler;
import com.samsung.android.sdk.bixby2.state.StateHandler;

import java.util.HashMap;
import java.util.Map;

public class Sbixby {
    private static Sbixby instance;

    private final Context context;
    private final StateHandler stateHandler = new StateHandler();
    private final Map<String, ActionHandler> handlers = new HashMap<>();
    private boolean prepared;

    private Sbixby(Context context) {
        this.context = context;
    }

    /** A new call (a new app instance) starts over with no handlers. */
    public static synchronized void initialize(Context context) {
        instance = new Sbixby(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized Sbixby getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Sbixby is not initialized");
        }
        return instance;
    }

    public static StateHandler getStateHandler() {
        return getInstance().stateHandler;
    }

    public void prepare() {
        prepared = true;
    }

    public synchronized void addActionHandler(String actionId, ActionHandler handler) {
        if (!prepared) {
            throw new IllegalStateException("prepare() must be called first");
        }
        handlers.put(actionId, handler);
    }

    synchronized ActionHandler getActionHandler(String actionId) {
        return handlers.get(actionId);
    }

    Context getContext() {
        return context;
    }
}

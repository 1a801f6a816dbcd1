// Stand-in for the voice assistant (the host): hands an action id and its params to the handler
// the app registered for it, and returns the callback that receives the JSON answer.
package com.samsung.android.sdk.bixby2;

import android.os.Bundle;

import com.samsung.android.sdk.bixby2.action.ActionHandler;
import com.samsung.android.sdk.bixby2.action.ResponseCallback;

public final class AssistantHost {
    private AssistantHost() {
    }

    public static ResponseCallback executeAction(String actionId, Bundle params) {
        Sbixby sbixby = Sbixby.getInstance();
        ActionHandler handler = sbixby.getActionHandler(actionId);
        if (handler == null) {
            throw new IllegalArgumentException("no handler registered for " + actionId);
        }
        ResponseCallback callback = new ResponseCallback();
        handler.executeAction(sbixby.getContext(), actionId, params, callback);
        return callback;
    }
}

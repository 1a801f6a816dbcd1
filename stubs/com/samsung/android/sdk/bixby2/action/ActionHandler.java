// Stand-in for the voice-assistant SDK: the handler the app registers for its action ids.
package com.samsung.android.sdk.bixby2.action;

import android.content.Context;
import android.os.Bundle;

public abstract class ActionHandler {
    public abstract void executeAction(Context context, String actionId, Bundle params, ResponseCallback callback);
}

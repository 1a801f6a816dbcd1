/*
 * Connects the Bixby SDK to the action executors. The constructor initializes Sbixby and registers
 * one shared BixbyActionHandler under the id of every ActionType except NONE. It also installs a
 * state callback. executeAction maps each incoming id back to an ActionType through ActionInfo and
 * creates a fresh executor, which owns the ResponseCallback until it replies. Requests that cannot
 * be mapped, or that throw while starting, get an immediate MediaNotControllable JSON reply.
 */
package com.samsung.android.mediacontroller.bixbyhandler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.sdk.bixby2.Sbixby;
import com.samsung.android.sdk.bixby2.action.ActionHandler;
import com.samsung.android.sdk.bixby2.action.ResponseCallback;
import com.samsung.android.sdk.bixby2.state.StateHandler;

import com.samsung.android.mediacontroller.bixby.result.BixbyResult;
import com.samsung.android.mediacontroller.bixbyaction.ActionExecutor;
import com.samsung.android.mediacontroller.bixbyaction.ActionInfo;
import com.samsung.android.mediacontroller.bixbyaction.ActionType;
import com.samsung.android.mediacontroller.bixbyaction.MediaActionExecutor;

public class BixbyManager {
    private static final String TAG = "BixbyManager";

    /**
     * Any exception during setup is printed and swallowed, so a failed initialization leaves the
     * app running with some or no ids registered.
     */
    public BixbyManager(Context context) {
        try {
            Sbixby.initialize(context);
            Sbixby bixbyCapsuleEngineManager = Sbixby.getInstance();
            bixbyCapsuleEngineManager.prepare();
            BixbyActionHandler bixbyActionHandler = new BixbyActionHandler();
            for (ActionType action : ActionType.values()) {
                if (action != ActionType.NONE) {
                    bixbyCapsuleEngineManager.addActionHandler(action.value, bixbyActionHandler);
                }
            }
            // App state queries are logged and answered with null.
            Sbixby.getStateHandler().setCallback(new StateHandler.Callback() {
                @Override
                public String onAppStateRequested() {
                    Log.w(TAG, "onAppStateRequested()");
                    return null;
                }
            });
            Log.i(TAG, "bixby initialized ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes an incoming action id to an executor. One instance serves all registered ids.
     */
    public static class BixbyActionHandler extends ActionHandler {
        /**
         * Every type other than NONE maps to MediaActionExecutor; NONE gives null.
         */
        private ActionExecutor findExecutor(ActionType type) {
            switch (type) {
                case PLAY_MUSIC:
                case PAUSE_MUSIC:
                case SKIP_SONG:
                case STOP_MUSIC:
                case RESUME_MUSIC:
                case PREVIOUS_SONG:
                case REPLAY_CURRENT_SONG:
                    // Each request gets its own executor, so an overlapping request cannot take
                    // over an earlier one's callback.
                    return new MediaActionExecutor();

                case NONE:
                    return null;
            }
            return null;
        }

        @Override
        public void executeAction(Context context, String actionId, Bundle actionData, ResponseCallback responseCallback) {
            Log.i(TAG, "executeAction received " + actionId + " / bundle : " + actionData);
            // Malformed calls are only logged and get no reply; with a null callback none could be
            // sent.
            if (context == null || TextUtils.isEmpty(actionId) || actionData == null || responseCallback == null) {
                Log.e(TAG, "invalid params " + context + "/" + actionId + "/" + actionData + "/" + responseCallback);
                return;
            }
            Log.d(TAG, "executeAction()"
                    + " - actionId: " + actionId
                    + ", bundle: " + actionData
                    + ", responseCallback: " + responseCallback);

            try {
                // Example: "SkipSong" maps to SKIP_SONG and starts a new executor; an unregistered
                // id such as "Shuffle" maps to NONE, findExecutor returns null and the failure
                // JSON goes out at once.
                ActionInfo info = new ActionInfo(actionId);
                ActionExecutor actionExecutor = findExecutor(info.action);
                if (actionExecutor == null) {
                    Log.w(TAG, "actionExecutor is null " + actionId + " / " + info);
                    BixbyResult fail = new BixbyResult("MediaNotControllable");
                    responseCallback.onComplete(new Gson().toJson(fail));
                } else {
                    actionExecutor.start(context, info, responseCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                BixbyResult fail = new BixbyResult("MediaNotControllable");
                responseCallback.onComplete(new Gson().toJson(fail));
            }
        }
    }
}

/*
 * Runs one Bixby action request and delivers a single JSON reply to its ResponseCallback. start
 * stores the callback and registers a context key built from the tag and hashCode. It then arms a
 * timeout on the main-looper handler and posts the subclass's doAction 300 ms later. The subclass
 * ends the request through finish, finishWithResult or finishWithMediaResult, which serialize with
 * Gson. The shared finished flag lets only the first finish reach the callback, and every finish
 * cancels the pending timeout.
 */
package com.samsung.android.mediacontroller.bixbyaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.sdk.bixby2.action.ResponseCallback;

import com.samsung.android.mediacontroller.MediaControlApp;
import com.samsung.android.mediacontroller.bixby.result.BixbyResult;
import com.samsung.android.mediacontroller.bixby.result.MediaResult;
import com.samsung.android.mediacontroller.common.Constants;

public abstract class ActionExecutor {

    /**
     * Held in a field so start and finish can remove this exact instance, since removeCallbacks
     * matches by identity.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("BixbyActionCommandExecutor", "onBixbyTimeOut");
            onTimeout();
        }
    };
    public ResponseCallback resultCallback;
    protected boolean finished = false;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected ActionExecutor() {

    }

    abstract void doAction(Context ctx, ActionInfo info);


    public void start(Context ctx, ActionInfo info, ResponseCallback responseCallback) {
        finished = false;
        this.resultCallback = responseCallback;
        MediaControlApp.onContextCreated("BixbyActionCommandExecutor" + hashCode());
        // Clears a timeout left from an earlier start on this instance before arming a new one, so
        // at most one is pending.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, Constants.BIXBY_TIMEOUT);

        handler.postDelayed(() -> doAction(ctx, info), 300);

    }

    /**
     * Only releases the context key when no result was sent; it neither calls the callback nor
     * sets finished.
     */
    public void onTimeout() {
        if (!finished) {
            MediaControlApp.onContextDestroyed("BixbyActionCommandExecutor" + hashCode());
        }
    }

    public void finishWithResult(BixbyResult result) {
        finish(new Gson().toJson(result));
    }

    public void finish(String result) {
        // Cancelled before the finished check, so even a repeated finish call stops the timer.
        handler.removeCallbacks(timeoutRunnable);

        if (finished) {
            return;
        }
        Log.i("BixbyActionCommandExecutor", "Bixby Result --> : " + result);
        resultCallback.onComplete(result);
        finished = true;
        MediaControlApp.onContextDestroyed("BixbyActionCommandExecutor" + hashCode());
    }

    public void finishWithMediaResult(MediaResult result) {
        finish(new Gson().toJson(result));
    }
}

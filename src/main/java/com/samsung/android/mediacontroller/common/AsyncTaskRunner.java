/*
 * Wraps a shared thread pool, so callers get a callable's result through a callback instead of
 * blocking.
 */
package com.samsung.android.mediacontroller.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a callable off the calling thread. The callback runs on the caller's looper when the caller
 * has one, and otherwise on the worker thread, so a caller without a looper may wait for it. A
 * callable that throws completes with null.
 */
public class AsyncTaskRunner {
    /**
     * Static, so all runners share one cached pool, which reuses idle threads and creates new ones
     * as needed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public <R> void executeAsync(Callable<R> callable, CompleteCallback<R> callback) {
        // The looper is captured here, on the caller's thread, because inside the worker
        // Looper.myLooper would give the worker's looper.
        Looper looper = Looper.myLooper();
        Handler handler = looper == null ? null : new Handler(looper);
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final R r = result;
            // With no callback the callable still runs, and only its result is dropped.
            if (callback == null) {
                return;
            }
            if (handler == null) {
                callback.onComplete(r);
            } else {
                handler.post(() -> callback.onComplete(r));
            }
        });
    }
}

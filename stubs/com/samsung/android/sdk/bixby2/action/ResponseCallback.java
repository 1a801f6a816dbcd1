// Stand-in for the voice-assistant SDK: carries the app's JSON answer back to the assistant.
// Here it keeps the answer for the host to read.
package com.samsung.android.sdk.bixby2.action;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResponseCallback {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String response;

    public void onComplete(String response) {
        this.response = response;
        done.countDown();
    }

    /** The answer, or null while none has come. */
    public String getResponse() {
        return response;
    }

    /** Waits up to timeoutMs for the answer (not on the thread that must deliver it). */
    public String await(long timeoutMs) throws InterruptedException {
        done.await(timeoutMs, TimeUnit.MILLISECONDS);
        return response;
    }
}

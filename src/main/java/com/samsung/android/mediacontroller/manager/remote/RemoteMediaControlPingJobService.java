package com.samsung.android.mediacontroller.manager.remote;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * PingJobScheduler runs this job periodically. Each run only switches pinging on and finishes at
 * once, so nothing is left pending.
 */
public class RemoteMediaControlPingJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters job) {
        Log.i("RemoteMediaController", "start job for ping");
        RemoteBackendProvider remoteMediaController = RemoteBackendProvider.getInstance();
        if (remoteMediaController != null) {
            remoteMediaController.setPingEnabled(true);
        }

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // Answers the question: "Should this job be retried?"
    }
}

/*
 * Schedules, checks and cancels one periodic JobScheduler job that runs
 * RemoteMediaControlPingJobService, all identified by the single PING_JOB_ID. Scheduling cancels
 * the existing job first, so only one ping job is pending and its period follows the latest
 * PingInterval.
 */
package com.samsung.android.mediacontroller.manager.remote;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public final class PingJobScheduler {
    private static int PING_JOB_ID = 100000001;

    public static void cancelPingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(PING_JOB_ID);
    }

    public static boolean isPingJobScheduled(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = jobScheduler.getPendingJob(PING_JOB_ID);
        if (jobInfo != null) {
            return true;
        }
        return false;
    }

    public static void schedulePingJob(Context context, PingInterval pingInterval) {
        // Periods are in milliseconds: NORMAL, or any other value including null, gives 59000 ms,
        // while AMBIENT gives 930000 ms (15.5 minutes).
        long interval = 59 * 1000;
        if (pingInterval == PingInterval.AMBIENT) {
            interval = 930 * 1000;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(PING_JOB_ID);

        JobInfo jobInfo = new JobInfo.Builder(PING_JOB_ID, new ComponentName(context, RemoteMediaControlPingJobService.class)).setPeriodic(interval).build();

        int result = jobScheduler.schedule(jobInfo);
        // Only the failure result is singled out; any other return value is logged as success.
        if (result == JobScheduler.RESULT_FAILURE) {
            Log.w("RemoteMediaController", "Job schedule failed!");
        } else {
            Log.d("RemoteMediaController", "Job successfully placed");
        }
    }

    enum PingInterval {
        NORMAL,
        AMBIENT
    }


}

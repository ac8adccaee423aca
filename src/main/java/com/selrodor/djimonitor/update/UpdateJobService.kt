package com.selrodor.djimonitor.update

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.selrodor.djimonitor.core.AppLog

/**
 * Checks in the background whether a new build is available.
 *
 * Only downloads the new APK and posts a notification when it is ready;
 * it is never installed here.
 */
class UpdateJobService : JobService() {

    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val t = Thread({
            val result = Updater.checkAndDownload(this)
            if (result is Updater.Result.Ready) Updater.notifyReady(this, result.versionName)
            // Passing true on Failed asks JobScheduler to retry the job with backoff. Ready and
            // other results wait for the next period.
            jobFinished(params, result is Updater.Result.Failed)
        }, "update-check")
        t.start()
        worker = t
        // Returning true keeps the job alive until jobFinished runs on the worker thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Interrupt the worker when Android stops the job.
        worker?.interrupt()
        // Returning true asks JobScheduler to run the stopped job again.
        return true
    }

    companion object {
        private const val JOB_ID = 1001
        /**
         * 12 hours is 43,200,000 ms.
         */
        private const val PERIOD_MS = 12 * 60 * 60_000L

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Already scheduled: keep the persisted job.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build()
            val result = scheduler.schedule(job)
            AppLog.i("UpdateJob", "Update check scheduled: " + (result == JobScheduler.RESULT_SUCCESS))
        }
    }
}

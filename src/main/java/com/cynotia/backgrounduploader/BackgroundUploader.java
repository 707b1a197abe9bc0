/*
 * Schedules a background upload in one of two ways, through WorkManager or as a user-initiated
 * JobScheduler job, and passes both the same upload settings. WorkManager runs the work in
 * UploadWorker, and JobScheduler runs the job in UploadJobService. Both paths dedupe: WorkManager
 * keeps existing unique work, and the job path returns early if a pending job has the same id. The
 * two paths store their text settings under different key names.
 */
package com.cynotia.backgrounduploader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.cynotia.backgrounduploader.uploaders.UploadJobService;
import com.cynotia.backgrounduploader.uploaders.UploadWorker;

import java.util.concurrent.TimeUnit;

public class BackgroundUploader {
    /**
     * Errors are logged and never rethrown, so the caller cannot tell whether the work was
     * enqueued.
     */
    public static void StartWorkManager(Context context,String appCode, String uploadsDir, String url, int iconId, String titleText, String bodyText, String bodySingularText) {

        try {
            // The text keys here are "title", "body" and "bodySingular", while the job path uses
            // "titleText", "bodyText" and "bodySingularText".
            Data inputData = new Data.Builder()
                    .putString("uploadsDir", uploadsDir)
                    .putString("url", url)
                    .putInt("iconId", iconId)
                    .putString("appCode", appCode)
                    .putString("title", titleText)
                    .putString("body", bodyText)
                    .putString("bodySingular", bodySingularText)
                    .build();

            // The work only starts when a network connection is available.
            Constraints workConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // On retry, the delay grows linearly from WorkManager's default delay. If the
            // expedited quota is used up, the work runs as ordinary work rather than failing.
            OneTimeWorkRequest runTasks = new OneTimeWorkRequest.Builder(UploadWorker.class)
                    .setInputData(inputData)
                    .setConstraints(workConstraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                            OneTimeWorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                            TimeUnit.MILLISECONDS)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();

            WorkManager workManager = WorkManager.getInstance(context);
            // With KEEP, a call made while work of this name is still unfinished is ignored, and
            // the new arguments are dropped.
            workManager.enqueueUniqueWork("ChunkedUploadsWorker",
                    ExistingWorkPolicy.KEEP,
                    runTasks);
            Log.i("UploadWorker.StartWM", "Job Scheduled Successfully");
        } catch (Exception ex) {
            Log.e("UploadWorker.StartWM", "Exception caught", ex);
        }
    }

    /**
     * Unlike StartWorkManager, this method throws to the caller, including when the device is
     * below API 34.
     */
    public static void StartUserInitiatedJob(Context context, String appCode, String uploadsDir, String url, int iconId, String titleText, String bodyText, String bodySingularText) throws Exception {
        // Every call uses this fixed id, so at most one such job can be pending at a time.
        int jobId = 123;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            throw new Exception("Requires API 34 or higher");
        }

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        //Getting the list of jobs and checking if one is already there.
        for(JobInfo info : jobScheduler.getAllPendingJobs()){
            // The already pending job wins, and the new arguments are discarded without any
            // signal.
            if(info.getId() == jobId){
                return;
            }
        }

        //Creating the extras and adding them to the persistable bundle
        PersistableBundle extras = new PersistableBundle();
        // The job is persisted, so these extras must fit in a PersistableBundle, which holds
        // strings and ints like these.
        extras.putString("appCode", appCode);
        extras.putString("uploadsDir", uploadsDir);
        extras.putString("url", url);
        extras.putInt("iconId", iconId);
        extras.putString("titleText", titleText);
        extras.putString("bodyText", bodyText);
        extras.putString("bodySingularText", bodySingularText);

        //Building the network request
        NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        //Building the component name
        ComponentName componentName = new ComponentName(context, UploadJobService.class);

        //Building the job info
        JobInfo jobInfo = new JobInfo.Builder(jobId, componentName)
                .setUserInitiated(true)
                .setPersisted(true)
                .setRequiredNetwork(networkRequest)
                .setExtras(extras)
                .build();

        //Scheduling the job
        jobScheduler.schedule(jobInfo);
    }
}

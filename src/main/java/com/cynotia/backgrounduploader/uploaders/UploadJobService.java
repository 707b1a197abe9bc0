/*
 * Runs an upload as a platform job. It reads the settings from the job's extras and shows a
 * notification counting the pending files. The upload then runs on its own thread so this callback
 * can return at once.
 */
package com.cynotia.backgrounduploader.uploaders;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

public class UploadJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String uploadsDir = extras.getString("uploadsDir");
        setNotification(params, 1, UploadWorker.buildNotification(this, uploadsDir, extras.getInt("iconId"), extras.getString("titleText"),
                extras.getString("bodyText"), extras.getString("bodySingularText")), JOB_END_NOTIFICATION_POLICY_REMOVE);
        // jobFinished asks for a reschedule only when upload returns false, so files left after a
        // failure are retried later.
        new Thread(() -> jobFinished(params, !UploadWorker.upload(uploadsDir, extras.getString("url"), extras.getString("appCode")))).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a stopped job. The running upload thread
        // is not interrupted here.
        return true;
    }
}

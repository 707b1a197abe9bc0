/*
 * Uploads every regular file in a directory to one URL, one request per file in sorted name order,
 * and deletes each file after a 2xx reply. Also builds the notification that reports how many
 * files are waiting. The same static methods serve this WorkManager worker and the job service, so
 * both paths upload and notify alike. The worker turns a failed upload into a retry.
 */
package com.cynotia.backgrounduploader.uploaders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadWorker extends Worker {
    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Data input = getInputData();
        // Files already sent are deleted, so a retry resends only those still in the directory.
        return upload(input.getString("uploadsDir"), input.getString("url"), input.getString("appCode")) ? Result.success() : Result.retry();
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        Data input = getInputData();
        // Notification id 1 is the same id the job service uses.
        return new ForegroundInfo(1, buildNotification(getApplicationContext(), input.getString("uploadsDir"), input.getInt("iconId", 0),
                input.getString("title"), input.getString("body"), input.getString("bodySingular")));
    }

    public static boolean upload(String uploadsDir, String url, String appCode) {
        // listFiles yields null when the path is not a readable directory. That case counts as
        // nothing to send and reports success.
        File[] files = new File(uploadsDir).listFiles(File::isFile);
        if (files == null) {
            return true;
        }
        // File ordering follows the path, so "a" is sent before "b" whatever order they were
        // written in.
        Arrays.sort(files);
        try {
            for (File file : files) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                // Chunked mode with the default chunk size streams the file without knowing or
                // buffering its length first.
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("appCode", appCode);
                Files.copy(file.toPath(), connection.getOutputStream());
                // Integer division maps every status from 200 to 299 to 2. Any other status stops
                // the loop, leaving this file and later ones for the next attempt.
                if (connection.getResponseCode() / 100 != 2) {
                    Log.e("UploadWorker.upload", "Server answered " + connection.getResponseCode());
                    return false;
                }
                // Deletion comes only after the server accepted the file; the boolean result of
                // delete is ignored.
                file.delete();
            }
        } catch (Exception ex) {
            // Any URL, I/O or stream error ends the batch as a failure.
            Log.e("UploadWorker.upload", "Exception caught", ex);
            return false;
        }
        return true;
    }

    public static Notification buildNotification(Context context, String uploadsDir, int iconId, String title, String body, String bodySingular) {
        File[] files = new File(uploadsDir).listFiles(File::isFile);
        int count = files == null ? 0 : files.length;
        // The channel must exist before a notification can use its id; creating an existing
        // channel again only updates its name.
        context.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("uploads", "Uploads", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, "uploads")
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(count == 1 ? bodySingular : String.format(body, count))
                .build();
    }
}

/*
 * Tests both scheduling paths end to end against a local HTTP server that records the appCode
 * header followed by each request body. setUp writes "b" before "a", so only name ordering yields
 * "app1app2". The WorkManager test runs the unique work by meeting its constraints and checks that
 * the directory is emptied. The job test builds JobParameters from the pending job's extras, calls
 * onStartJob directly and polls until the upload thread finishes.
 */
package com.cynotia.backgrounduploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cynotia.backgrounduploader.uploaders.UploadJobService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler thread appends while the test thread reads.
     */
    private volatile String received = "";
    private String url;
    private Path dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received += exchange.getRequestHeaders().getFirst("appCode") + new String(exchange.getRequestBody().readAllBytes());
            // Length -1 sends no body; a 200 status makes upload accept and delete each file.
            exchange.sendResponseHeaders(200, -1);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = Files.createTempDirectory(null);
        Files.writeString(dir.resolve("b"), "2");
        Files.writeString(dir.resolve("a"), "1");
    }

    @Test
    public void workManagerUploadsFilesInNameOrder() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        BackgroundUploader.StartWorkManager(context, "app", dir.toString(), url, 1, "Uploads", "%d", "1");
        // Meeting all constraints of the enqueued unique work lets the test driver run it, so the
        // assertions below see its effects.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("ChunkedUploadsWorker").get().get(0).getId());
        assertEquals("app1app2", received);
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    public void userInitiatedJobUploadsFilesInNameOrder() throws Exception {
        BackgroundUploader.StartUserInitiatedJob(context, "app", dir.toString(), url, 1, "Uploads", "%d", "1");
        UploadJobService service = Robolectric.setupService(UploadJobService.class);
        // Job id 123 must match the id the job was scheduled under, since getPendingJob returns
        // null otherwise. onStartJob reads only the extras.
        service.onStartJob(new JobParameters(null, null, 123, context.getSystemService(JobScheduler.class).getPendingJob(123).getExtras(),
                null, null, 0, false, false, false, null, null, null));
        // Waits up to 100 polls of 50 ms, about five seconds, because upload runs on a separate
        // thread.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals("app1app2", received);
        // No reschedule means upload returned true for both files.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}

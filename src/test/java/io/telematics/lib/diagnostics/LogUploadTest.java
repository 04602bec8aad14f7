/*
 * Checks the log upload flow. TelematicsServiceManager.uploadLogs enqueues a request that the test
 * hands to a TelematicsService by hand, which enqueues a TelematicsLogArchiveWorker. Running that
 * worker gzips the rolled log under files/logs into an archive named after the app id, posts it to
 * the cloud under the device id and deletes both the log and the archive. The second test shows
 * that a rolled log stays when its archive can't be written.
 */
package io.telematics.lib.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.telematics.lib.StandInCloud;
import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsServiceTestAccess;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.utility.AppUtil;
import standin.cloud.CloudStandIn;
import standin.jobs.ShadowWorkKeepingJobScheduler;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public final StandInCloud cloud = new StandInCloud();

    @Test
    public void uploadLogsArchivesTheRolledLogsAndPostsEachArchive() throws Exception {
        cloud.register();
        File logs = new File(cloud.context.getFilesDir(), "logs");
        logs.mkdirs();
        // The archive name keeps the part of this name after "telematics", puts the app id in
        // front and adds .gz.
        File rolled = new File(logs, "telematics.2026-01-02.0.log");
        Files.write(rolled.toPath(), "A rolled log line\n".getBytes(StandardCharsets.UTF_8));
        List<Boolean> queued = new ArrayList<>();

        // The handler only records the result flag; it is checked after the worker has run.
        TelematicsServiceManager.uploadLogs(cloud.context, (error, result) -> queued.add(result));
        // Robolectric's JobScheduler never runs the job, so the queued intent is taken from
        // ShadowWorkKeepingJobScheduler and handed to a freshly created service.
        TelematicsServiceTestAccess.deliver(Robolectric.buildService(TelematicsService.class).create().get(),
                ShadowWorkKeepingJobScheduler.take(TelematicsService.class));
        List<WorkInfo> work = WorkManager.getInstance(cloud.context).getWorkInfosByTag(TelematicsLogArchiveWorker.class.getName()).get();
        // The service must already have enqueued the archive work before the test runs the worker
        // directly.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(ListenableWorker.Result.success(), cloud.runWorker(TelematicsLogArchiveWorker.class));

        assertEquals(true, queued.get(0));
        String archive = AppUtil.getAppId(cloud.context) + ".2026-01-02.0.log.gz";
        // Device id read back from the stored configuration, because the posted path includes it.
        String deviceId = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(DefaultTelematicsLoggerFactory.getInstance().getLogger(cloud.context), cloud.context)
                .getConfiguration().getDeviceId();
        List<CloudStandIn.Received> posted = cloud.server.received("/v2/log/");
        assertEquals(1, posted.size());
        // The path is /v2/log/, then the device id, then the archive name.
        assertEquals("/v2/log/" + deviceId + "/" + archive, posted.get(0).path);
        assertEquals("A rolled log line\n", CloudStandIn.gunzip(posted.get(0).body));
        // After a successful post, neither the rolled log nor the local archive may remain.
        assertFalse(rolled.exists());
        assertFalse(new File(cloud.context.getFilesDir(), archive).exists());
    }

    @Test
    public void aRolledLogWhoseArchiveCanNotBeWrittenIsKept() throws Exception {
        File logs = new File(cloud.context.getFilesDir(), "logs");
        logs.mkdirs();
        File rolled = new File(logs, "telematics.2026-01-02.0.log");
        Files.write(rolled.toPath(), "A rolled log line\n".getBytes(StandardCharsets.UTF_8));
        // A folder where the archive goes: it can't be opened for writing.
        new File(cloud.context.getFilesDir(), AppUtil.getAppId(cloud.context) + ".2026-01-02.0.log.gz").mkdirs();

        // The worker's result is not checked here, only that the rolled log survives the failed
        // archive write.
        cloud.runWorker(TelematicsLogArchiveWorker.class);

        assertTrue(rolled.exists());
    }
}

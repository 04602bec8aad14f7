/*
 * Checks settings synchronisation from the cloud. Settings the cloud serves fail the signature
 * check: synchroniseConfiguration reports InvalidSignatureException, the worker asks to retry, and
 * the refresh rate stays at 86400 seconds. The second test swaps in a proxy that applies settings
 * as if they had been verified, and checks that the new period reaches the refresh rate and the
 * SettingSynch work interval while LogArchive work is left unscheduled. The last test runs the
 * heartbeat worker and reads its event from the backlog.
 */
package io.telematics.lib.synchronisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import androidx.work.ListenableWorker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.telematics.lib.StandInCloud;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.configuration.ConfigurationTestAccess;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.exceptionHandling.InvalidSignatureException;

@RunWith(RobolectricTestRunner.class)
public class SettingsSynchronisationTest {
    @Rule
    public final StandInCloud cloud = new StandInCloud();

    /**
     * 3600 seconds, one hour, against the 86400 the rate shows while no settings have applied.
     */
    private static final String SETTINGS = "{\"configuration_period_in_seconds\":3600}";

    @Test
    public void settingsFromTheCloudEndInTheSignatureCheckError() throws Exception {
        cloud.register();
        // The stand-in can't sign settings: they fail the check against the embedded public key.
        cloud.server.serve("/v2/settings", "{\"settings\":\"" + Base64.encodeToString(SETTINGS.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                + "\",\"signature\":\"c2lnbmF0dXJl\"}");
        List<Exception> errors = new ArrayList<>();

        // The handler runs asynchronously, so the loop below waits for it.
        TelematicsServiceManager.synchroniseConfiguration(cloud.context, (error, configuration) -> errors.add(error));
        // Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each time so
        // posted callbacks run, and stops as soon as an error arrives.
        for (int i = 0; i < 200 && errors.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(errors.get(0) instanceof InvalidSignatureException);
        // The worker fails the same check and returns retry rather than failure.
        assertEquals(ListenableWorker.Result.retry(), cloud.runWorker(TelematicsSettingsSynchronisationWorker.class));
        // One fetch from synchroniseConfiguration and one from the worker.
        assertEquals(2, cloud.server.received("/v2/settings").size());
        // The rejected settings left the rate unchanged.
        assertEquals(86400, TelematicsServiceManager.getSettingRefreshRate(cloud.context));
    }

    @Test
    public void settingsBehindTheCheckUpdateTheConfigurationAndRescheduleChangedJobs() throws Exception {
        cloud.register();
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(cloud.context);
        // The cloud proxy's getSettings from where it goes on after the settings' signature check.
        TelematicsCloudProxyFactory.getInstance().setProxy((TelematicsCloudProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TelematicsCloudProxy.class}, (proxy, method, args) -> ConfigurationTestAccess.applyVerifiedSettings(
                        TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, cloud.context), SETTINGS, logger)));

        // The worker's call to the proxy, whatever its method, applies SETTINGS through
        // applyVerifiedSettings and returns its result, skipping the signature check.
        assertEquals(ListenableWorker.Result.success(), cloud.runWorker(TelematicsSettingsSynchronisationWorker.class));

        // 3600 comes from configuration_period_in_seconds.
        assertEquals(3600, TelematicsServiceManager.getSettingRefreshRate(cloud.context));
        WorkSpecDao workSpecs = WorkManagerImpl.getInstance(cloud.context).getWorkDatabase().workSpecDao();
        // SettingSynch is the unique name under which the periodic settings work is stored.
        List<WorkSpec.IdAndState> synchronisation = workSpecs.getWorkSpecIdAndStatesForName("SettingSynch");
        // 3600 s × 1000 = 3,600,000 ms, the interval in milliseconds that WorkManager stores.
        assertEquals(3600 * 1000L, workSpecs.getWorkSpec(synchronisation.get(0).id).intervalDuration);
        // The log archive interval did not change, so its job was left alone.
        assertTrue(workSpecs.getWorkSpecIdAndStatesForName("LogArchive").isEmpty());
    }

    @Test
    public void heartbeatWorkerStoresItsHeartbeatEvent() throws Exception {
        // Runs without registering; the event is only stored in the backlog, not posted.
        assertEquals(ListenableWorker.Result.success(), cloud.runWorker(TelematicsSettingsHeartbeatWorker.class));

        // The heartbeat event is the backlog's first item.
        String post = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(cloud.context).getNextPostBacklogItem().getPost();
        assertTrue(post.contains("SETTINGS_HEARTBEAT"));
        // The heartbeat notes report the fine location state, which is false in this environment.
        assertTrue(post.contains("Fine location enabled: false"));
    }
}

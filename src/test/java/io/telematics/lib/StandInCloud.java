package io.telematics.lib;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import io.telematics.lib.configuration.ConfigurationTestAccess;
import io.telematics.lib.configuration.TelematicsTestHost;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.security.TelematicsAuthorizationService;
import io.telematics.lib.security.TelematicsAuthorizationServiceTestAccess;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;
import standin.cloud.CloudStandIn;
import standin.jobs.ShadowWorkKeepingJobScheduler;
import standin.keystore.AndroidKeyStoreStandIn;

/**
 * Runs a test against the cloud stand-in: starts it, points the AWS SDK at it (regions file and
 * trust), and starts the library's process-wide factories afresh. register() does the host's part
 * of setup behind the signature check and of registration.
 */
public final class StandInCloud extends ExternalResource {
    public static final String IDENTITY_POOL_ID = "eu-west-1:pool";

    public CloudStandIn server;
    public Context context;
    /** The settings of the login response. */
    public String settings = "{\"max_recording_time\":3600}";

    public String loginResponse() {
        return "{\"token\":\"login-token\",\"userId\":\"user-1\",\"identityPoolId\":\"" + IDENTITY_POOL_ID + "\","
                + "\"identityId\":\"eu-west-1:identity-1\",\"stage\":\"uat\",\"endpoint\":\"" + server.endpoint() + "\","
                + "\"accountId\":\"123\",\"settings\":" + settings + "}";
    }

    @Override
    protected void before() throws Throwable {
        server = CloudStandIn.start();
        System.setProperty(CloudStandIn.REGIONS_OVERRIDE_PROPERTY, server.regionsFile().getPath());
        RegionUtils.init();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        SDKGlobalConfiguration.setGlobalTimeOffset(0);

        context = TelematicsTestHost.freshProcess();
        TelematicsCloudProxyFactory.getInstance().setProxy(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogFileManager(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogArchiver(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogUploader(null);
        TelematicsService.serviceStateChangeCompletionHandler = null;
        // The SDK keeps Cognito credentials encrypted with a key of Android's keystore, and in memory for
        // the process; those came from an earlier stand-in.
        AndroidKeyStoreStandIn.install();
        new CognitoCachingCredentialsProvider(context, IDENTITY_POOL_ID, Regions.EU_WEST_1).clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Delivers the configuration by CONFIGURATION_ACTION, the registration work that the service
     * enqueues, and the registration result that this work enqueues.
     */
    public void register() throws Exception {
        TelematicsService service = Robolectric.buildService(TelematicsService.class).create().get();
        TelematicsServiceTestAccess.deliver(service, new Intent(context, TelematicsService.class)
                .setAction(TelematicsService.CONFIGURATION_ACTION)
                .putExtra(TelematicsService.CONFIGURATION_EXTRA, ConfigurationTestAccess.fromLoginResponse(loginResponse())));
        TelematicsAuthorizationServiceTestAccess.deliver(
                Robolectric.buildService(TelematicsAuthorizationService.class).create().get(),
                ShadowWorkKeepingJobScheduler.take(TelematicsAuthorizationService.class));
        TelematicsServiceTestAccess.deliver(service, ShadowWorkKeepingJobScheduler.take(TelematicsService.class));
    }

    /** Does WorkManager's part: runs a worker of this type once and returns its result. */
    public ListenableWorker.Result runWorker(Class<? extends Worker> workerType) throws Exception {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return workerType.getConstructor(Context.class, WorkerParameters.class).newInstance(context, parameters).doWork();
    }
}

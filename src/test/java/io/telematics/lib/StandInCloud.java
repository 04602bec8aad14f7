package io.telematics.lib;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.HttpsURLConnection;

import io.telematics.lib.configuration.ConfigurationTestAccess;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.security.TelematicsAuthorizationService;
import io.telematics.lib.security.TelematicsAuthorizationServiceTestAccess;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;
import standin.cloud.CloudStandIn;
import standin.jobs.ShadowWorkKeepingJobScheduler;

/**
 * Runs a test against the cloud stand-in: starts it, points the AWS SDK at it (regions file and
 * trust), and starts the library's process-wide factories afresh. register() does the host's part
 * of setup behind the signature check and of registration.
 */
public final class StandInCloud extends ExternalResource {
    public static final String IDENTITY_POOL_ID = "eu-west-1:pool";

    public CloudStandIn server;
    public Context context;

    public String loginResponse() {
        return "{\"token\":\"login-token\",\"userId\":\"user-1\",\"identityPoolId\":\"" + IDENTITY_POOL_ID + "\","
                + "\"identityId\":\"eu-west-1:identity-1\",\"stage\":\"uat\",\"endpoint\":\"" + server.endpoint() + "\","
                + "\"accountId\":\"123\",\"settings\":{\"max_recording_time\":3600}}";
    }

    @Override
    protected void before() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        server = CloudStandIn.start();
        System.setProperty(CloudStandIn.REGIONS_OVERRIDE_PROPERTY, server.regionsFile().getPath());
        RegionUtils.init();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());

        TelematicsCloudProxyFactory.getInstance().setProxy(null);
        TelematicsConfigurationManagerFactory.getInstance().setConfigurationManagerInstance(null);
        TelematicsRepositoryFactory.getInstance().setTelematicsRepositoryInstance(null);
        TelematicsJobSchedulerFactory.getInstance().setTelematicsJobScheduler(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogFileManager(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogArchiver(null);
        DefaultTelematicsLoggerFactory.getInstance().setLogUploader(null);
        TelematicsService.serviceStateChangeCompletionHandler = null;
        ShadowWorkKeepingJobScheduler.reset();
        // The SDK keeps Cognito credentials in memory for the process; they came from an earlier stand-in.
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
}

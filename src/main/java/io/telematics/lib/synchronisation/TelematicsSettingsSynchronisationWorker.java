/*
 * Background worker that refreshes settings from the server through the settings synchroniser. It
 * builds the configuration manager, job scheduler, cloud proxy and synchroniser from their
 * factories on each run. It reports retry while a recording is in progress or when synchronising
 * throws, and success otherwise. The configuration returned by synchronise is discarded, so only
 * its job rescheduling takes effect.
 */
package io.telematics.lib.synchronisation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;

public class TelematicsSettingsSynchronisationWorker extends Worker {
    private static final String TAG = "TelematicsSettingsSynchWorker";

    private Context context;
    private TelematicsLogger logger;

    public TelematicsSettingsSynchronisationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
        logger.logDebug(TAG, "Instanced.");
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.logDebug(TAG, "Doing work.");

        // Only the no-argument status lookup is checked here, unlike TelematicsEventPoster, which
        // also checks the context-based one.
        if(TelematicsService.getStatus() == TelematicsStatusType.Recording) {
            logger.logInfo(TAG, "Telematics Configuration Update rescheduled, recording in progress");
            // Retry lets WorkManager run this work again later instead of changing settings
            // mid-recording.
            return Result.retry();
        }

        logger.logInfo(TAG, "Retrieving latest configuration.");
        TelematicsConfigurationManager telematicsConfigurationManager = TelematicsConfigurationManagerFactory
                .getInstance()
                .createConfigurationManager(logger,context);
        TelematicsJobScheduler scheduler = TelematicsJobSchedulerFactory
                .getInstance()
                .createJobSchedulerInstanceForSchedlulingSpecifiedJobs(context);
        TelematicsCloudProxy cloudProxy = TelematicsCloudProxyFactory.getInstance()
                .getProxy(context, telematicsConfigurationManager);
        TelematicsSettingsSynchroniser synchroniser = TelematicsSettingsSynchroniserFactory
                .getInstance()
                .getTelematicsSynchroniserInstance(logger, telematicsConfigurationManager,cloudProxy,scheduler);
        try {
            // Errors from the proxy or the scheduler land here and are turned into a retry rather
            // than a failure.
            synchroniser.synchronise();
        } catch (Exception e) {
            logger.logError(TAG, e, "Error synchronising settings with server");
            return Result.retry();
        }

        return Result.success();
    }
}

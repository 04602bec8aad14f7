/*
 * Background worker that, on each run, builds the configuration manager, cloud proxy and
 * repository from their factories and passes them to TelematicsBacklogPoster to upload the pending
 * backlog. The worker reports retry only when that call, or reading the configuration inside it,
 * throws. A normal return counts as success, even when the poster stopped early on a failed item.
 */
package io.telematics.lib.synchronisation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogger;

public final class TelematicsBacklogWorker extends Worker {
    private final static String TAG = "BacklogWorker";

    private final Context context;
    private final TelematicsLogger logger;

    public TelematicsBacklogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // The logger is resolved at construction, so the constructor's own debug line is already
        // recorded.
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
        logger.logDebug(TAG,"Instanced Telematics Backlog Worker");
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.logDebug(TAG,"Doing work.");
        TelematicsConfigurationManager telematicsConfigurationManager = TelematicsConfigurationManagerFactory
                .getInstance()
                .createConfigurationManager(logger,context);
        TelematicsCloudProxy cloudProxy = TelematicsCloudProxyFactory.getInstance()
                .getProxy(context, telematicsConfigurationManager);
        TelematicsRepository repository = TelematicsRepositoryFactory
                .getInstance()
                .getTelematicsRepositoryInstance(context);
        try {
            // The boolean result is ignored, so a false from a server or network failure still
            // reports success. A thrown TelematicsDeviceRegistrationException leads to retry.
            TelematicsBacklogPoster.postAllBacklogItems(cloudProxy, logger, repository, telematicsConfigurationManager.getConfiguration().areMetricsToBeCompressed());
            return Result.success();
        } catch (Exception e) {
            logger.logError(TAG, e, "Exception while processing the Journey Post Backlog");
            return Result.retry();
        } finally {
            logger.logDebug(TAG,"Finished work.");
        }
    }
}

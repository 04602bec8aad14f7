/*
 * A WorkManager job that first archives rolled log files and then uploads every archive. It uses
 * the app files directory as the log root and the app id as the archive prefix. Both steps go
 * through DefaultTelematicsLoggerFactory, so the archiver and uploader built on the first run are
 * reused later. An exception escaping either step returns retry and skips what follows. Failures
 * the archiver or uploader catch themselves still end in success.
 */
package io.telematics.lib.diagnostics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.synchronisation.TelematicsCloudProxy;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;
import io.telematics.lib.utility.AppUtil;

/**
 * Archive Telematics logs and upload them.
 */
public class TelematicsLogArchiveWorker extends Worker {

    private static final String TAG = "LogArchiveWorler";
    private final TelematicsLogger logger;

    public TelematicsLogArchiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        logger.logDebug(TAG, "Instanced Telematics Log Archive Worker");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        logger.logDebug(TAG, "Starting work");

        Context context = super.getApplicationContext();
        // Files App Log Directory
        String logDirectoryPath = context.getFilesDir().getAbsolutePath();

        try {
            // Make sure we archive all existing log files
            createArchives(context, logDirectoryPath);
        } catch (Exception e) {
            logger.logError(TAG, e, "Encountered while creating log archives.");
            return ListenableWorker.Result.retry();
        }

        try {
            // Post archives to Telematics Cloud
            uploadLogArchives(context, logDirectoryPath);
        } catch (Exception e) {
            logger.logError(TAG, e, "Encountered while uploading log archives.");
            return ListenableWorker.Result.retry();
        }

        return ListenableWorker.Result.success();
    }

    private void createArchives(Context context, String logDirectoryPath) {
        String logFileArchivePrefix = AppUtil.getAppId(context);
        logger.logDebug(TAG, "Creating archives from logs at %s using prefix %s.", logDirectoryPath, logFileArchivePrefix);
        DefaultTelematicsLoggerFactory.getInstance().getLogArchiver(context, logDirectoryPath, logFileArchivePrefix).archive();
    }

    private void uploadLogArchives(Context context, String logDirectoryPath) {
        logger.log(TAG, TelematicsAppEventType.Information, "Uploading log archives logs");
        // A new proxy is built on each run, but once the factory holds an uploader, that uploader
        // keeps the proxy it was first built with.
        TelematicsCloudProxy telematicsCloudServiceProxy = TelematicsCloudProxyFactory.getInstance().getProxy(context,
                TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, context));

        DefaultTelematicsLoggerFactory.getInstance().getLogUploader(context, logDirectoryPath, telematicsCloudServiceProxy).upload();
    }
}

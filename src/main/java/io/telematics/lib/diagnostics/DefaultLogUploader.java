/*
 * Posts each compressed log archive that the LogFileManager lists to the cloud proxy, one at a
 * time in listing order. Failures are logged and never rethrown, so a caller such as
 * TelematicsLogArchiveWorker always sees a normal return. Nothing here removes an archive after it
 * is posted.
 */
package io.telematics.lib.diagnostics;

import io.telematics.lib.synchronisation.TelematicsCloudProxy;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Default {@link LogUploader} implementation.
 */
public class DefaultLogUploader implements LogUploader {
    private static final String TAG = "LogUploader";
    private final TelematicsLogger logger;
    private final LogFileManager logFileManager;
    private final TelematicsCloudProxy telematicsCloudServiceProxy;

    public DefaultLogUploader(TelematicsLogger logger, LogFileManager logFileManager, TelematicsCloudProxy telematicsCloudServiceProxy) {
        this.logger = logger;
        this.logFileManager = logFileManager;
        this.telematicsCloudServiceProxy = telematicsCloudServiceProxy;
    }

    @Override
    public void upload() {
        try {
            File[] logArchives = logFileManager.listLogArchives();
            logger.logInfo(TAG, "Uploading log archives");
            // A null listing, from a missing or unreadable directory, is handled the same as an
            // empty one.
            if (logArchives != null && logArchives.length > 0) {
                for (File logArchive : logArchives) {
                    logger.logInfo(TAG, "Uploading log archive %s  ", logArchive.getName());
                    telematicsCloudServiceProxy.postLogArchive(logArchive);
                }
            } else {
                logger.logInfo(TAG, "No log archives to upload.");
            }
        } catch (FileNotFoundException e) {
            logger.log(TAG, TelematicsAppEventType.Error, "Could not upload log archives due to log directory not found: " + e.getMessage());
        } catch (Exception e) {
            // Catches any exception from a post. That ends the loop and leaves the remaining
            // archives for the next call.
            logger.log(TAG, TelematicsAppEventType.Error, "Could not upload log archives due unanticipated exception: " + e.getMessage());
        }
        logger.logInfo(TAG, "Finished uploading log archives.");
    }
}

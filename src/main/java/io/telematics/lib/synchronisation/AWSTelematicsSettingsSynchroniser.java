/*
 * Fetches the server's settings through the cloud proxy and compares two refresh rates with the
 * locally stored configuration. synchronise reads the stored configuration first, then the proxy's
 * settings. For each rate that differs, it cancels the matching job and schedules a new one at the
 * server's rate. The server settings are returned to the caller, and synchronise does not write
 * them into the configuration manager itself.
 */
package io.telematics.lib.synchronisation;

import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsTimeInterval;

import java.util.concurrent.TimeUnit;

/**
 * Each instance holds the collaborators passed in once at construction and reuses them on every
 * synchronise call.
 */
class AWSTelematicsSettingsSynchroniser implements TelematicsSettingsSynchroniser {

    private static final String TAG = "SettingsSynchroniser";

    private TelematicsLogger logger;
    private TelematicsJobScheduler jobScheduler;
    private TelematicsConfigurationManager configurationManager;
    private TelematicsCloudProxy proxy;

    AWSTelematicsSettingsSynchroniser(TelematicsLogger logger,
                                      TelematicsConfigurationManager configurationManager,
                                      TelematicsCloudProxy proxy,
                                      TelematicsJobScheduler jobScheduler) {
        this.proxy = proxy;
        this.logger = logger;
        this.jobScheduler = jobScheduler;
        logger.logInfo(TAG,"instanced");

        this.configurationManager = configurationManager;
    }

    @Override
    public TelematicsConfiguration synchronise() throws Exception {
        logger.logInfo(TAG, "Synchronising configured settings");

        TelematicsConfiguration configuration = configurationManager.getConfiguration();
        long expectedSettingsRefreshRate = configuration.getConfigurationRefreshRateInSeconds();
        long expectedLogRefreshRate = configuration.getLogArchiveInterval();

        // If the proxy throws here, the exception propagates before any job is cancelled or
        // rescheduled, so the scheduling state stays as it was.
        TelematicsConfiguration currentSettings = proxy.getSettings();

        long returnedSettingsRefreshRate = currentSettings.getConfigurationRefreshRateInSeconds();
        long returnedLogRefreshRate = currentSettings.getLogArchiveInterval();

        // Example: a stored rate of 3600 and a server rate of 1800 cancels the current settings
        // job and schedules one every 1800 seconds. Equal rates leave the job untouched.
        if(expectedSettingsRefreshRate != returnedSettingsRefreshRate) {
            logger.logInfo(TAG, "Restarting setting refreshing due to setting refresh rate cahnge after settings received from server");
            // The job running at the old rate is cancelled before the replacement at the returned
            // rate is scheduled.
            jobScheduler.cancelSettingSynchronisationJob();
            rescheduleSettingsSynchronisation(returnedSettingsRefreshRate);
        }

        if(expectedLogRefreshRate != returnedLogRefreshRate){
            logger.logInfo(TAG, "Restarting log archive job. Got new refresh rate for that.");
            jobScheduler.cancelLogArchiveUploadJob();
            rescheduleLogArchiving(returnedLogRefreshRate);
        }

        return currentSettings;
    }

    /**
     * The server's rate in seconds is passed as both the interval and the delay arguments, with a
     * fixed one-hour backoff.
     */
    private void rescheduleLogArchiving(long logArchiveRefreshRate){
        TelematicsTimeInterval telematicsTimeInterval = new TelematicsTimeInterval(logArchiveRefreshRate, TimeUnit.SECONDS);
        TelematicsTimeInterval logArchiveDelay = new TelematicsTimeInterval(logArchiveRefreshRate, TimeUnit.SECONDS);
        TelematicsTimeInterval logArchiveBackoff = new TelematicsTimeInterval(1, TimeUnit.HOURS);
        jobScheduler.scheduleLogArchiveUploadJob(telematicsTimeInterval,logArchiveDelay,logArchiveBackoff);
    }

    /**
     * Only the interval follows the server value; the delay and backoff come from the scheduler's
     * default constants.
     */
    private void rescheduleSettingsSynchronisation(long refreshRate) {
        TelematicsTimeInterval telematicsTimeInterval = new TelematicsTimeInterval(refreshRate, TimeUnit.SECONDS);
        jobScheduler.scheduleSettingSynchronisationJob(
                telematicsTimeInterval,
                TelematicsJobScheduler.DEFAULT_SETTINGS_DELAY_INTERVAL,
                TelematicsJobScheduler.DEFAULT_SETTINGS_BACKOFF_INTERVAL);
    }
}

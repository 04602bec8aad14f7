package io.telematics.lib.job;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and cancels the library's background jobs. Each schedule call replaces any job of the
 * same kind and returns the id of the new job.
 */
public interface TelematicsJobScheduler {

    /**
     * Default timing of the post backlog job. Periodic work runs at most every 15 minutes, and
     * backoff delays are kept between 10 seconds and 5 hours, as WorkManager requires.
     */
    TelematicsTimeInterval DEFAULT_BACKLOG_REPEAT_INTERVAL = new TelematicsTimeInterval(1L, TimeUnit.HOURS);
    TelematicsTimeInterval DEFAULT_BACKLOG_DELAY_INTERVAL = new TelematicsTimeInterval(15L, TimeUnit.MINUTES);
    TelematicsTimeInterval DEFAULT_BACKLOG_BACKOFF_INTERVAL = new TelematicsTimeInterval(30L, TimeUnit.MINUTES);

    /**
     * Default delay and backoff of the settings synchronisation and heartbeat jobs; their repeat
     * interval comes from the configuration.
     */
    TelematicsTimeInterval DEFAULT_SETTINGS_DELAY_INTERVAL = new TelematicsTimeInterval(1L, TimeUnit.HOURS);
    TelematicsTimeInterval DEFAULT_SETTINGS_BACKOFF_INTERVAL = new TelematicsTimeInterval(1L, TimeUnit.HOURS);

    /**
     * Default delay and (linear) backoff of the one-time geofence establishment job.
     */
    TelematicsTimeInterval DEFAULT_GEOFENCE_INTITIAL_DELAY_INTERVAL = new TelematicsTimeInterval(1L, TimeUnit.MINUTES);
    TelematicsTimeInterval DEFAULT_GEOFENCE_BACKOFF_INTERVAL = new TelematicsTimeInterval(5L, TimeUnit.MINUTES);

    UUID scheduleTelematicsPostBacklogJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay);

    UUID scheduleGeofenceEstablishmentJob(TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay);

    void cancelGeofenceEstablishmentJob();

    UUID scheduleLogArchiveUploadJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay);

    void cancelLogArchiveUploadJob();

    UUID scheduleSettingSynchronisationJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay);

    UUID scheduleSettingsHeartbeatJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay);

    void cancelSettingSynchronisationJob();

    /**
     * Cancels every job scheduled through this scheduler.
     */
    void cancelAll();
}

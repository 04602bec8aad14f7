/*
 * Schedules and cancels the library's background jobs through Android WorkManager. Backlog
 * posting, log archive upload, settings synchronisation and settings heartbeat run as periodic
 * work, and geofence establishment runs once. Each job is enqueued under a fixed unique name with
 * the REPLACE policy, so scheduling a job again replaces the earlier request instead of adding a
 * second one, and the cancel methods use the same names. Each schedule method logs a debug line
 * and returns the id of the request it enqueued. Instances come only from the static factory
 * method, which also gets a logger for the given context.
 */
package io.telematics.lib.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsLogArchiveWorker;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.monitoring.TelematicsGeofenceCreationWorker;
import io.telematics.lib.synchronisation.TelematicsBacklogWorker;
import io.telematics.lib.synchronisation.TelematicsSettingsHeartbeatWorker;
import io.telematics.lib.synchronisation.TelematicsSettingsSynchronisationWorker;

import java.util.UUID;

@RequiresApi
class AndroidTelematicsJobScheduler implements TelematicsJobScheduler {

    private static final String TAG = "ATJobScheduler";

    /**
     * These names link each schedule call to its cancel call; renaming one means cancels no longer
     * match work that was already enqueued under the old name.
     */
    private static final String BacklogPostWorkName = "BacklogPost";
    private static final String GeofenceWorkName = "GeofenceWork";
    private static final String LogArchiveWorkName = "LogArchive";
    private static final String SettingSynchronisationWorkName = "SettingSynch";
    private static final String SettingsHeartBeatWorkName = "SettingHeartbeat";

    /**
     * Used for every WorkManager.getInstance call as well as for creating the logger.
     */
    private Context context;
    private TelematicsLogger logger;

    private AndroidTelematicsJobScheduler(Context context) {
        this.logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
    }

    static AndroidTelematicsJobScheduler forSchedulingSpecifiedJobs(Context context) {
        return new AndroidTelematicsJobScheduler(context);
    }

    /**
     * Shared by all four periodic jobs: requiresNetwork selects the CONNECTED constraint,
     * otherwise NOT_REQUIRED, and failed runs are retried with exponential backoff that starts at
     * backoffDelay. For example, an interval of 15 minutes with an initial delay of 1 minute runs
     * first no sooner than one minute after enqueueing and then about every 15 minutes;
     * WorkManager raises any interval below its 15-minute minimum.
     */
    private UUID schedulePeriodicWork(String uniqueWorkName, boolean requiresNetwork, TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay, @NonNull Class<? extends ListenableWorker> workerType) {

        NetworkType networkType = requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(networkType).build();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(workerType, interval.getMagnitude(), interval.getUnit())
                .setInitialDelay(initialDelay.getMagnitude(), initialDelay.getUnit())
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffDelay.getMagnitude(), backoffDelay.getUnit())
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // REPLACE cancels existing periodic work of this name and enqueues this request, so
        // rescheduling restarts the initial delay.
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
        // The id is that of the request just built, and can be used to look up its state in
        // WorkManager.
        return workRequest.getId();
    }

    @Override
    public UUID scheduleTelematicsPostBacklogJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay) {
        logger.logDebug(TAG, "Request to schedule Journey Post Backlog Job received.");
        // Like the other three periodic jobs here, the backlog job only runs with a connected
        // network.
        return schedulePeriodicWork(BacklogPostWorkName, true, interval, initialDelay, backoffDelay, TelematicsBacklogWorker.class);
    }

    @Override
    public UUID scheduleGeofenceEstablishmentJob(TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay) {
        logger.logDebug(TAG, "Request to schedule Geofence Establishment Job received.");
        // A one-time request with no network constraint and linear backoff: with a 30-second
        // backoffDelay, retries come about 30, 60 and then 90 seconds after each failure.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TelematicsGeofenceCreationWorker.class)
                .setInitialDelay(initialDelay.getMagnitude(), initialDelay.getUnit())
                .setBackoffCriteria(BackoffPolicy.LINEAR, backoffDelay.getMagnitude(), backoffDelay.getUnit())
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // If a geofence request is still pending, REPLACE cancels it, so only the newest request
        // runs.
        workManager.enqueueUniqueWork(GeofenceWorkName, ExistingWorkPolicy.REPLACE, workRequest);
        return workRequest.getId();
    }

    @Override
    public void cancelGeofenceEstablishmentJob() {
        logger.logDebug(TAG, "Request to cancel Geofence Establishment Job received.");
        cancelUniqueWork(GeofenceWorkName);
    }

    @Override
    public UUID scheduleLogArchiveUploadJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay) {
        logger.logDebug(TAG, "Request to schedule Log Archive and Upload Job received.");
        return schedulePeriodicWork(LogArchiveWorkName, true, interval, initialDelay, backoffDelay, TelematicsLogArchiveWorker.class);
    }

    @Override
    public void cancelLogArchiveUploadJob() {
        logger.logDebug(TAG, "Request to cancel Log Archive Upload Job received.");
        cancelUniqueWork(LogArchiveWorkName);
    }

    @Override
    public UUID scheduleSettingSynchronisationJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay) {
        logger.logDebug(TAG, "Request to schedule Setting Synchronisation Job received.");
        return schedulePeriodicWork(SettingSynchronisationWorkName, true, interval, initialDelay, backoffDelay, TelematicsSettingsSynchronisationWorker.class);
    }

    @Override
    public UUID scheduleSettingsHeartbeatJob(TelematicsTimeInterval interval, TelematicsTimeInterval initialDelay, TelematicsTimeInterval backoffDelay) {
        logger.logDebug(TAG, "Request to schedule Settings Heartbeat Job received.");
        return schedulePeriodicWork(SettingsHeartBeatWorkName, true, interval, initialDelay, backoffDelay, TelematicsSettingsHeartbeatWorker.class);
    }

    @Override
    public void cancelSettingSynchronisationJob() {
        logger.logDebug(TAG, "Request to cancel Settings Synchronisation Job received.");
        cancelUniqueWork(SettingSynchronisationWorkName);
    }

    /**
     * Cancels whatever work is enqueued under the name; if there is none, nothing changes.
     */
    private void cancelUniqueWork(String uniqueWorkName) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork(uniqueWorkName);
    }

    @Override
    public void cancelAll() {
        logger.logInfo(TAG, "Cancelling all jobs.");
        WorkManager workManager = WorkManager.getInstance(context);
        // This cancels all unfinished work in the app's WorkManager, not just the jobs named in
        // this class.
        workManager.cancelAllWork();
        logger.logWarn(TAG, "All jobs cancelled.");
    }
}

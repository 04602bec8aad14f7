/*
 * Runs the library's background state machine: each intent given to onHandleWork is dispatched by
 * its action to start or stop monitoring, store configuration and register the device, begin or
 * end journey recording, run reports, upload logs, or react to GPS, boot and update events. One
 * process-wide status gates these transitions. It is cached in a static field and persisted to
 * default shared preferences under STATE_KEY. Apart from the first read from preferences, only
 * setStatus changes it, and setStatus saves it and notifies the static handler and listeners.
 * Monitoring and recording run through separate managers and services, and their asynchronous
 * callbacks move the status on, for example to Active once monitoring starts. Periodic jobs are
 * scheduled on start or update and cancelled on stop.
 */
package io.telematics.lib;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import io.telematics.lib.collaboration.TelematicsEventBroadcaster;
import io.telematics.lib.configuration.DefaultTelematicsConfiguration;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogArchiveWorker;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.exceptionHandling.InvalidTelematicsStateException;
import io.telematics.lib.exceptionHandling.TelematicsDeviceRegistrationException;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.job.TelematicsTimeInterval;
import io.telematics.lib.monitoring.BatteryOptimisationMonitor;
import io.telematics.lib.monitoring.DefaultTelematicsMonitoringManager;
import io.telematics.lib.monitoring.JourneyEndMonitoringService;
import io.telematics.lib.monitoring.TelematicsHeadsetMonitoringService;
import io.telematics.lib.monitoring.TelematicsTelephonyMonitoringService;
import io.telematics.lib.recording.TelematicsRecordingEvaluator;
import io.telematics.lib.recording.TelematicsRecordingService;
import io.telematics.lib.recording.TelematicsRecordingType;
import io.telematics.lib.reporting.TelematicsReportRunEvaluator;
import io.telematics.lib.reporting.TelematicsReporter;
import io.telematics.lib.reporting.TelematicsReporterFactory;
import io.telematics.lib.security.TelematicsAuthorizationService;
import io.telematics.lib.synchronisation.TelematicsEventPoster;
import io.telematics.lib.utility.AppUtil;
import io.telematics.lib.utility.NotificationUtility;
import io.telematics.lib.utility.TelematicsStatusUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Work arrives through onHandleWork. Each new instance rebuilds its logger, configuration manager
 * and monitoring manager in onCreate, while the status and the completion handlers are static and
 * so outlive any single instance.
 */
public final class TelematicsService extends SafeJobIntentService {

    /**
     * Shared formatter for library timestamps; Z appends the numeric zone offset such as +0100,
     * and the fixed UK locale keeps the digits the same whatever the device locale.
     */
    public static final DateFormat TelematicsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);

    /**
     * Actions matched exactly in evaluateIntent; each selects one branch there, and an action not
     * listed falls through with no effect.
     */
    public static final String CONFIGURATION_ACTION = "io.telematics.lib.CONFIGURATION_ACTION";
    public static final String START_ACTION = "io.telematics.lib.START_ACTION";
    public static final String RECORD_ACTION = "io.telematics.lib.RECORD_ACTION";
    public static final String STOP_ACTION = "io.telematics.lib.STOP_ACTION";
    public static final String REGISTRATION_RESULT_ACTION = "io.telematics.lib.REGISTRATION_RESULT_ACTION";
    public static final String RECORDING_STOPPED_ACTION = "io.telematics.lib.RECORDING_STOPPED_ACTION";

    /**
     * Preference key under which setStatus and onDestroy persist the status name and from which
     * getStatus(Context) reads it back.
     */
    public static final String STATE_KEY = "io.telematics.lib.STATE_KEY";
    public static final String UPLOAD_LOG_ACTION = "io.telematics.lib.UPLOAD_LOG_ACTION";
    public static final String ACTION_GPS_SWITCHED_OFF = "io.telematics.lib.ACTION_GPS_SWITCHED_OFF";
    public static final String ACTION_GPS_SWITCHED_ON = "io.telematics.lib.ACTION_GPS_SWITCHED_ON";
    public static final String TOGGLE_NOTIFICATIONS_ACTION = "io.telematics.lib.TOGGLE_NOTIFICATIONS_ACTION";
    public static final String RESPOND_TO_BOOT_ACTION = "io.telematics.lib.RESPOND_TO_BOOT_ACTION";
    public static final String RESPOND_TO_UPDATE = "io.telematics.lib.RESPOND_TO_UPDATE";

    /**
     * Extra names for the actions above; RECORDING_TIME_EXTRA holds milliseconds, both when read
     * in evaluateIntent and when forwarded to the recording service.
     */
    public static final String CONFIGURATION_EXTRA = "io.telematics.lib.CONFIGURATION_EXTRA";
    public static final String RECORDING_NOTIFICATION_CONFIGURATION_ACTION = "io.telematics.lib.RECORDING_NOTIFICATION_CONFIGURATION_ACTION";
    public static final String RECORDING_NOTIFICATION_CONFIGURATION_EXTRA = "io.telematics.lib.RECORDING_NOTIFICATION_CONFIGURATION_EXTRA";
    public static final String RECORDING_TIME_EXTRA = "io.telematics.lib.RECORDING_TIME_EXTRA";
    public static final String REPORT_TYPE_EXTRA = "io.telematics.lib.reporting.REPORT_TYPE_EXTRA";
    public static final String RECORDING_REASON_EXTRA = "io.telematics.lib.RECORDING_REASON_EXTRA";

    public static final String REPORT_REQUEST_ACTION = "io.telematics.lib.REPORT_REQUEST_ACTION";
    public static final String ERROR_MESSAGE_EXTRA = "io.telematics.lib.ERROR_MESSAGE_EXTRA";
    public static final String RECORDING_STOP_REASON_EXTRA = "io.telematics.lib.RECORDING_STOP_REASON_EXTRA";

    /**
     * UNKNOWN_VALUE is also the default when reading the report type extra, so a request without
     * REPORT_TYPE_EXTRA reads as 0 and is refused before runReport.
     */
    public static final String UNKNOWN_STRING_VALUE = "UNKNOWN";
    public static final int UNKNOWN_VALUE = 0;
    /**
     * runReport tests only for STORED_JOURNEY_REPORT_TYPE; any other non-zero type, 2 or not, is
     * served as a driving scorecard.
     */
    public static final int STORED_JOURNEY_REPORT_TYPE = 1;
    public static final int DRIVING_SCORECARD_REPORT_TYPE = 2;

    private static final String TAG = "TelematicsService";

    public static final long MAX_TELEMATICS_POST_TIMESPAN_IN_MINUTES = 1L;
    public static final long MAX_TELEMATICS_POST_AGE_IN_MINUTES = 7200L;

    public static final int TELEMATICS_JOB_ID = 1;

    // For Journey continuation
    public static final int JOURNEY_CONTINUATION_MINIMUM_METERS = 1000;
    /**
     * 30000 milliseconds is 30 seconds, paired with the 1000 metre minimum above.
     */
    public static final int JOURNEY_CONTINUATION_MILLISECONDS = 30000;

    /**
     * Callbacks for host requests, static and package-visible so they persist across service
     * instances; nothing in this class assigns them, and each use is null-checked, so an unset
     * handler simply receives nothing.
     */
    static TelematicsCompletionHandler<Boolean> logUploadCompletionHandler;
    static TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler;
    static TelematicsCompletionHandler<List<JourneySummary>> journeyRequestCompletionHandler;
    static TelematicsCompletionHandler<DrivingScorecard> drivingScorecardRequestCompletionHandler;
    /**
     * Extra status observers; setStatus calls each non-null entry and catches exceptions per
     * listener, so one failing listener does not stop the rest.
     */
    static List<TelematicsCompletionHandler<TelematicsStatusType>> statusListeners;

    /**
     * Process-wide cached status; null until readStatus first loads it, after which only setStatus
     * changes it.
     */
    private static TelematicsStatusType status;
    /**
     * Passed with a battery monitor to TelematicsRecordingEvaluator, whose result picks the
     * recording type or None.
     */
    private static final float LOW_RESOLUTION_RECORDING_BATTERY_THRESHOLD = 0.25F;

    /**
     * Rebuilt in each onCreate; configuration is also replaced whenever the manager reloads it, so
     * it is a snapshot of the stored configuration.
     */
    private TelematicsConfigurationManager telematicsConfigurationManager;
    private DefaultTelematicsMonitoringManager monitoringManager;
    private TelematicsLogger logger;
    private TelematicsConfiguration configuration;
    /**
     * Callback currently registered for a monitoring start or stop, kept so a later step can
     * unregister it; start, handleGPSOn, stopMonitoringAndRecord and stopTelematicsService assign
     * it, and their callbacks or startRecording clear it.
     */
    private TelematicsCompletionHandler<Boolean> monitoringCompletionHandler;

    public static final int DATE_WITHIN_BOUNDS = 0;
    public static final int DATE_ABOVE_UPPER_BOUND = 1;
    public static final int DATE_BELOW_LOWER_BOUND = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is created first because the configuration manager is built with it and each
        // later step logs through it.
        logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(this);

        telematicsConfigurationManager = TelematicsConfigurationManagerFactory.getInstance().createConfigurationManager(logger, getApplicationContext());
        // Start, GPS restart, boot and post-recording callbacks register on this instance;
        // stopMonitoring builds a separate one.
        monitoringManager = new DefaultTelematicsMonitoringManager(getApplicationContext());

        logger.logDebug(TAG, "Reading configuration");
        // Read eagerly here; getConfiguration reloads lazily only if this left it null.
        configuration = telematicsConfigurationManager.getConfiguration();

        logger.logDebug(TAG, "Created");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        logger.logDebug(TAG, "Received intent %s", intent);
        // Loads the status only on the first intent in the process, so getStatus() is non-null for
        // the handlers evaluateIntent reaches.
        readStatus();
        evaluateIntent(intent);
    }

    /**
     * Returns the cache without touching preferences; null until readStatus has run in this
     * process.
     */
    public static TelematicsStatusType getStatus() {
        return status;
    }

    /**
     * Unmatched actions produce no log and no status change; only null or empty actions are warned
     * about.
     */
    @RequiresApi
    private void evaluateIntent(Intent intent) {

        String action = intent.getAction();

        if (action == null || action.isEmpty()) {
            logger.logWarn(TAG, "Received null or empty action. Doing nothing.");
            return;
        }

        if (action.equals(CONFIGURATION_ACTION)) {
            if (intent.hasExtra(CONFIGURATION_EXTRA)) {
                // The extra must be a DefaultTelematicsConfiguration; any other serializable type
                // fails this cast with ClassCastException.
                setConfiguration((DefaultTelematicsConfiguration) intent.getSerializableExtra(CONFIGURATION_EXTRA));
            } else {
                logger.logWarn(TAG, "Received configuration action with no configuration. No changes applied");
            }
        } else if (action.equals(START_ACTION)) {
            // The activation checks live inside start, not here.
            start();
        } else if (action.equals(RECORD_ACTION)) {
            // Duplicate record requests are dropped silently while the cached status is Recording;
            // evaluateRecording checks again against the persisted status.
            if (getStatus() == TelematicsStatusType.Recording) {
                return;
            }
            String recordingReason = intent.hasExtra(RECORDING_REASON_EXTRA) ? intent.getStringExtra(RECORDING_REASON_EXTRA) : "NOT PROVIDED";
            //Try to get the recording time, if not use the max from the configuration.
            int recordingTime = intent.getIntExtra(RECORDING_TIME_EXTRA, getConfiguration().getMaximumRecordingSeconds() * 1000);
            evaluateRecording(recordingReason, recordingTime);

        } else if (action.equals(STOP_ACTION)) {
            stopTelematicsService();
        } else if (action.equals(REGISTRATION_RESULT_ACTION)) {
            // A missing error extra becomes an empty string, which receiveRegistrationResult
            // treats as success.
            String errorMessage = intent.hasExtra(ERROR_MESSAGE_EXTRA) ? intent.getStringExtra(ERROR_MESSAGE_EXTRA) : "";
            receiveRegistrationResult(errorMessage);
        } else if (action.equals(RECORDING_STOPPED_ACTION)) {
            // Null when the extra is absent; onRecordingStopped substitutes a placeholder reason.
            String recordingStopReason = intent.getStringExtra(RECORDING_STOP_REASON_EXTRA);
            onRecordingStopped(recordingStopReason);
        } else if (action.equals(REPORT_REQUEST_ACTION)) {
            int reportType = intent.getIntExtra(REPORT_TYPE_EXTRA, UNKNOWN_VALUE);
            // Without a type the pending request cannot be matched, so both report handlers, where
            // set, receive the same generic error.
            if (reportType == UNKNOWN_VALUE) {
                logger.log(TAG, TelematicsAppEventType.Error, "Received report request without report type specified.");

                if (drivingScorecardRequestCompletionHandler != null)
                    drivingScorecardRequestCompletionHandler.onComplete(new Exception("Internal error. See logs"), null);

                if (journeyRequestCompletionHandler != null)
                    journeyRequestCompletionHandler.onComplete(new Exception("Internal error. See logs"), null);

            } else {
                runReport(reportType);
            }
        } else if (action.equals(UPLOAD_LOG_ACTION)) {
            // performLogUpload reports to logUploadCompletionHandler itself.
            performLogUpload();
        } else if (action.equals(ACTION_GPS_SWITCHED_OFF)) {
            handleGPSOff();
        } else if (action.equals(ACTION_GPS_SWITCHED_ON)) {
            handleGPSOn();
        } else if (action.equals(TOGGLE_NOTIFICATIONS_ACTION)) {
            toggleNotifications();
        } else if (action.equals(RESPOND_TO_BOOT_ACTION)) {
            onBootUp();
        } else if (action.equals(RECORDING_NOTIFICATION_CONFIGURATION_ACTION)) {
            // Without the extra this action is ignored and nothing is logged.
            if (intent.hasExtra(RECORDING_NOTIFICATION_CONFIGURATION_EXTRA)) {
                updateRecordingNotificationConfiguration((NotificationConfiguration) intent.getSerializableExtra(RECORDING_NOTIFICATION_CONFIGURATION_EXTRA));
            }
        } else if (action.equals(RESPOND_TO_UPDATE)) {
            onUpdate();
        }
    }


    private void updateRecordingNotificationConfiguration(NotificationConfiguration notificationConfiguration) {
        // toString is called on the argument, so a null configuration throws here before anything
        // is changed.
        logger.logInfo(TAG, "Updating recording notification configuration with " + notificationConfiguration.toString());
        // Captured before the update so the channel comparison below sees the old values, not the
        // new ones.
        NotificationConfiguration existingConfiguration = configuration.getRecordingNotificationConfiguration();
        telematicsConfigurationManager.updateRecordingNotificationConfiguration(notificationConfiguration);
        // Refreshes the snapshot so later reads of configuration reflect the stored update.
        configuration = telematicsConfigurationManager.getConfiguration();
        // The incoming configuration is passed as received, so blank channel fields in it fall
        // back to the old channel values inside the synchronisation.
        synchroniseNotificationChannelWithUpdatedConfiguration(existingConfiguration, notificationConfiguration, "io.telematics.JourneyRecording");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Persists the cached status on teardown; saveStatus throws when the status was never
            // read, and that is logged rather than allowed to escape onDestroy.
            saveStatus();
        } catch (Exception e) {
            logger.logError(TAG, e, "Exception while saving state when destroying Telematics Service");
        }
        logger.logDebug(TAG, "Destroyed");
    }

    /**
     * Matches the persisted name against each enum constant. No stored value yields Installed, and
     * a stored name matching no constant yields InError; for example "Active" returns Active while
     * "Foo" returns InError.
     */
    public static TelematicsStatusType getStatus(Context context) {
        TelematicsStatusType status = TelematicsStatusType.InError;
        String statusName = PreferenceManager.getDefaultSharedPreferences(context).getString(STATE_KEY, TelematicsStatusType.Installed.name());

        for (TelematicsStatusType statusItem : TelematicsStatusType.values()) {

            if (statusItem.name().equals(statusName)) {
                status = statusItem;
            }

        }
        return status;
    }

    private void readStatus() {

        // Once the static cache is set it wins, so preferences are read only on the first intent
        // after the process starts.
        if (status != null) {
            return;
        }
        status = getStatus(getApplicationContext());
    }

    /**
     * Lazy fallback for when onCreate's read returned null; a null from the manager is still
     * returned as null.
     */
    private TelematicsConfiguration getConfiguration() {
        if (configuration == null) {
            logger.logDebug(TAG, "Reading configuration");
            configuration = telematicsConfigurationManager.getConfiguration();
        }
        return configuration;
    }

    private void saveStatus() throws Exception {

        // Refuses to write when the status was never loaded, rather than storing a null name.
        if (status == null) {
            throw new Exception("Status null during saveStatus call. Ignoring request to save status.");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(STATE_KEY, status.name());
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // getStatus(Context) in the same process sees the new value straight away.
        edit.apply();

    }

    /**
     * Battery optimisation is checked first, then the verifier judges the current status and
     * configuration, and only then is periodic work scheduled and monitoring started. The status
     * becomes Active or InError only when the monitoring callback fires.
     */
    @RequiresApi
    private void start() {
        logger.logInfo(TAG, "Telematics Service has been requested to start");
        TelematicsStatusType telematicsStatusType = getStatus();

        TelematicsServiceActivationVerifier verifier = new TelematicsServiceActivationVerifier();

        try {
            // Runs before verification, so a battery optimisation broadcast goes out even when
            // activation then fails.
            checkBatteryOptimisationState("Checking if optimised for battery use due to Telematics Service Start");

            // An InvalidTelematicsStateException from anywhere in this block is caught below and
            // handled like a false result, but with the thrown exception passed on.
            if (verifier.isActivationPossible(telematicsStatusType, TAG, logger, getConfiguration())) {

                startPeriodicWork();

                logger.logInfo(TAG, "Starting to monitor for Journeys");

                // The callback unregisters itself and clears the field after running, so a later
                // start or GPS restart can register a fresh one without this one firing again.
                monitoringCompletionHandler = new TelematicsCompletionHandler<Boolean>() {
                                                  @Override
                                                  public void onComplete(Exception e, Boolean startedSuccessfully) {

                                                      if (e == null) {
                                                          logger.logInfo(TAG, "Telemetry monitoring started.");
                                                          setStatus(TelematicsStatusType.Active);
                                                      } else {
                                                          logger.logInfo(TAG, "Telemetry monitoring start failed with error." + e.getMessage());
                                                          setStatus(TelematicsStatusType.InError);
                                                      }

                                                      if (serviceStateChangeCompletionHandler != null) {
                                                          // setStatus has already told this handler the new
                                                          // status with a null error; this second call carries
                                                          // the monitoring error, if any.
                                                          serviceStateChangeCompletionHandler.onComplete(e, getStatus());
                                                      }

                                                      if (monitoringManager != null) {
                                                          if (monitoringCompletionHandler != null) {
                                                              monitoringManager.remove(monitoringCompletionHandler);
                                                          }
                                                      } else {
                                                          logger.logWarn(TAG, "Unexpected case of Monitoring Manager being null after getting Start callback.");
                                                      }

                                                      monitoringCompletionHandler = null;
                                                  }
                                              };

                // The field is passed rather than a local, so the callback can find and remove
                // itself through the same reference.
                startMonitoring(monitoringCompletionHandler);

                logger.logInfo(TAG, "Scheduling Configuration Refresh.");

            } else {
                logger.logError(TAG, new Exception("Activation verifier returned false when verifying start."));
                // Here too the handler hears InError twice: once from setStatus with no error,
                // then with the state exception below.
                setStatus(TelematicsStatusType.InError);

                if (serviceStateChangeCompletionHandler != null) {
                    serviceStateChangeCompletionHandler.onComplete(
                            new InvalidTelematicsStateException("Start service",
                                    telematicsStatusType,
                                    "Entered error state",
                                    "Stop the service, setup and start it."),
                            getStatus());

                }
            }

        } catch (InvalidTelematicsStateException ex) {
            logger.logError(TAG, ex, ex.getMessage());
            setStatus(TelematicsStatusType.InError);

            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(ex, getStatus());
            }
        }

        // Posted whatever the outcome of the start, failures included.
        scheduleEventUpload("SVC_START", "");
    }

    /**
     * Schedules the four recurring jobs in order: log archive, backlog upload, settings
     * synchronisation and settings heartbeat.
     */
    @RequiresApi
    private void startPeriodicWork() {
        logger.logInfo(TAG, "Starting all periodic work");
        TelematicsJobScheduler telematicsJobScheduler = TelematicsJobSchedulerFactory.getInstance().createJobSchedulerInstanceForSchedlulingSpecifiedJobs(this.getApplicationContext());

        startArchivingLogs(telematicsJobScheduler);
        startMonitoringBacklog(telematicsJobScheduler);
        startSynchronisingSettings(telematicsJobScheduler);
        startSettingsHeartbeat(telematicsJobScheduler);
    }

    private void stopPeriodicWork() {
        logger.logInfo(TAG, "Stopping all periodic work");
        TelematicsJobScheduler scheduler = TelematicsJobSchedulerFactory.getInstance().createJobSchedulerInstanceForSchedlulingSpecifiedJobs(this.getApplicationContext());
        // Cancels through the scheduler as a whole, so no per-job handles are kept between start
        // and stop.
        scheduler.cancelAll();
    }

    @RequiresApi
    private void startArchivingLogs(TelematicsJobScheduler scheduler) {
        logger.logInfo(TAG, "Starting Log Archiving Job");

        // Uses the cached field rather than getConfiguration. Repeat and first delay both take the
        // archive interval, so 86400 seconds gives a first run after a day and daily runs after
        // that, with a one hour backoff interval.
        TelematicsTimeInterval repeatInterval = new TelematicsTimeInterval(configuration.getLogArchiveInterval(), TimeUnit.SECONDS);
        TelematicsTimeInterval delayInterval = new TelematicsTimeInterval(configuration.getLogArchiveInterval(), TimeUnit.SECONDS);
        TelematicsTimeInterval backoffInterval = new TelematicsTimeInterval(1L, TimeUnit.HOURS);
        scheduler.scheduleLogArchiveUploadJob(repeatInterval, delayInterval, backoffInterval);
    }

    private void startMonitoringBacklog(TelematicsJobScheduler scheduler) {
        logger.logInfo(TAG, "Starting Backlog Synchronisation Job");
        scheduler.scheduleTelematicsPostBacklogJob(
                TelematicsJobScheduler.DEFAULT_BACKLOG_REPEAT_INTERVAL,
                TelematicsJobScheduler.DEFAULT_BACKLOG_DELAY_INTERVAL,
                TelematicsJobScheduler.DEFAULT_BACKLOG_BACKOFF_INTERVAL);
    }

    private void startSynchronisingSettings(TelematicsJobScheduler scheduler) {
        logger.logInfo(TAG, "Starting regular synchronisation of configuration settings.");
        // Fetches from the manager rather than the cached field, so the refresh rate reflects the
        // stored configuration.
        TelematicsConfiguration config = telematicsConfigurationManager.getConfiguration();
        long repeatIntervalInSeconds = config.getConfigurationRefreshRateInSeconds();
        scheduler.scheduleSettingSynchronisationJob(
                new TelematicsTimeInterval(repeatIntervalInSeconds, TimeUnit.SECONDS),
                TelematicsJobScheduler.DEFAULT_SETTINGS_DELAY_INTERVAL,
                TelematicsJobScheduler.DEFAULT_SETTINGS_BACKOFF_INTERVAL
        );
    }

    private void startSettingsHeartbeat(TelematicsJobScheduler scheduler) {
        logger.logInfo(TAG, "Starting regular synchronisation of configuration settings.");

        TelematicsConfiguration configuration = telematicsConfigurationManager.getConfiguration();

        // Only the repeat rate comes from configuration; delay and backoff reuse the settings
        // defaults.
        long repeatIntervalInSeconds = configuration.getHeartbeatLogRateInSeconds();

        scheduler.scheduleSettingsHeartbeatJob(
                new TelematicsTimeInterval(repeatIntervalInSeconds, TimeUnit.SECONDS),
                TelematicsJobScheduler.DEFAULT_SETTINGS_DELAY_INTERVAL,
                TelematicsJobScheduler.DEFAULT_SETTINGS_BACKOFF_INTERVAL
        );
    }

    /**
     * Registers the optional callback on the field manager and starts it; exceptions are only
     * logged, so a failure here leaves the status unchanged.
     */
    private void startMonitoring(TelematicsCompletionHandler<Boolean> monitoringCompletionHandler) {
        try {
            // Recreating the field keeps registration on the same instance that the callbacks
            // later call remove on.
            if (monitoringManager == null) {
                logger.logWarn(TAG, "Monitoring Manager was null. Creating a new one but this should not be.");
                monitoringManager = new DefaultTelematicsMonitoringManager(this.getApplicationContext());
            }

            if (monitoringCompletionHandler != null) {
                monitoringManager.register(monitoringCompletionHandler);
            }

            monitoringManager.start();
        } catch (Exception e) {
            logger.logError(TAG, "Error starting Monitoring Manager: " + e.getMessage());
        }
    }

    /**
     * Logs the change, updates the static cache, persists it, then notifies the state-change
     * handler and each non-null listener, always with a null error.
     */
    private void setStatus(TelematicsStatusType status) {

        logger.log(TAG, TelematicsAppEventType.Information, "Status changed to " + status.getDescription());
        TelematicsService.status = status;

        try {
            // A failed save is logged and notification still goes ahead.
            saveStatus();
        } catch (Exception e) {
            logger.logError(TAG, e, "Exception while saving status after status updated.");
        }

        if (serviceStateChangeCompletionHandler != null) {
            // This call is outside any try, so an exception from the handler leaves this method
            // and the listeners below are not reached.
            serviceStateChangeCompletionHandler.onComplete(null, status);
        }

        if (statusListeners != null) {
            for (TelematicsCompletionHandler<TelematicsStatusType> listener : statusListeners) {
                if (listener != null) {
                    try {
                        listener.onComplete(null, status);
                    } catch (Exception e) {
                        logger.log(TAG, TelematicsAppEventType.Warning, "Could not notify listener of status change. Got exception:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Stores the new configuration and reloads it. It then either requests registration when
     * credentials are missing or unregistered, or moves to Setup; each failure path sets InError
     * and reports the exception.
     */
    @RequiresApi
    private void setConfiguration(TelematicsConfiguration telematicsConfiguration) {

        logger.logInfo(TAG, String.format(Locale.UK, "Received new configuration: %s ", telematicsConfiguration.toString()));

        try {
            telematicsConfigurationManager.setConfiguration(telematicsConfiguration);
        } catch (Exception ex) {
            logger.logError(TAG, ex, "Error setting configuration: " + ex.getMessage());
            TelematicsStatusType errorStatus = TelematicsStatusType.InError;
            setStatus(errorStatus);

            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(ex, errorStatus);
            }
            return;
        }

        //Load it from the repo.
        configuration = telematicsConfigurationManager.loadConfiguration();

        if (configuration == null) {
            Exception ex = new Exception("Configuration is null after successfull setting of it");
            logger.logError(TAG, ex, "Encounetered after setting-up configuration");
            TelematicsStatusType errorStatus = TelematicsStatusType.InError;
            setStatus(errorStatus);

            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(ex, errorStatus);
            }

            return;
        }

        //Not registered yet.
        if ((configuration.getAuthenticationCredentials() == null ||
                !configuration.getAuthenticationCredentials().isRegisteredWithServer())) {

            requestRegistration();

        } else {

            // Reconfiguring while running keeps Active or Recording; any other status, InError
            // included, becomes Setup.
            if (status != TelematicsStatusType.Active && status != TelematicsStatusType.Recording) {
                setStatus(TelematicsStatusType.Setup);
            }

            // When setStatus ran just above, the handler hears Setup twice.
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(null, status);
            }
        }
    }

    /**
     * Checks that a token and installation id are present, then queues registration as work for
     * TelematicsAuthorizationService; receiveRegistrationResult handles the outcome when a
     * REGISTRATION_RESULT_ACTION intent arrives.
     */
    @RequiresApi
    private void requestRegistration() {
        logger.logInfo(TAG, "Requesting Registration");

        TelematicsConfiguration config = this.getConfiguration();

        // Any of these four nulls fails at once with InError, and no job is queued.
        if (config == null || config.getAuthenticationCredentials() == null
                || config.getAuthenticationCredentials().getAuthenticationToken() == null
                || config.getAuthenticationCredentials().getInstallationId() == null) {

            TelematicsStatusType errorStatus = TelematicsStatusType.InError;
            setStatus(errorStatus);

            Exception exception = new Exception("Configuration requested but is null or missing required authentication credentials needed for registration.");
            logger.logError(TAG, exception);

            if (serviceStateChangeCompletionHandler != null) {
                logger.logInfo(TAG, "There is a completion handler notifying that of registration failure.");
                serviceStateChangeCompletionHandler.onComplete(exception, status);
            }

        } else {

            logger.logInfo(TAG, "Requesting registration of client with Telematics Server.");

            Intent authenticationIntent = new Intent(getApplicationContext(), TelematicsAuthorizationService.class);
            authenticationIntent.setAction("io.telematics.lib.security.REGISTER_ACTION");

            // Queued under the authorization service's own job id, so the work runs in that
            // service, not this one.
            JobIntentService.enqueueWork(getApplicationContext(), TelematicsAuthorizationService.class, TelematicsAuthorizationService.AUTH_JOB_ID, authenticationIntent);
        }
    }

    @RequiresApi
    private void receiveRegistrationResult(String errorMessage) {
        logger.logInfo(TAG, "Receiving the result of registration");
        // TextUtils.isEmpty treats null and empty alike, so only a non-empty message counts as
        // failure.
        if (!TextUtils.isEmpty(errorMessage)) {

            logger.log(TAG, TelematicsAppEventType.Error, "Error registering with Telematics Server: " + errorMessage);
            // On failure the handler hears only setStatus's null-error notification of InError;
            // the message itself goes to the log.
            setStatus(TelematicsStatusType.InError);

        } else {

            logger.logInfo(TAG, "Registered with Telematics Server.");
            // Restores the registered flag in the configuration manager before the status moves to
            // Setup.
            telematicsConfigurationManager.noteIsRegistered();
            setStatus(TelematicsStatusType.Setup);

            if (serviceStateChangeCompletionHandler != null) {
                logger.logInfo(TAG, "There is a completion handler notifying that of registration success.");
                serviceStateChangeCompletionHandler.onComplete(null, status);
            }
        }
    }

    /**
     * Only an Active persisted status allows recording; other statuses log their reason and
     * nothing starts. When allowed, the evaluator picks a recording type, and recording starts
     * either directly or after monitoring stops, as the configuration asks.
     */
    @RequiresApi
    private synchronized void evaluateRecording(String recordingReason, int recordingTime) {
        logger.logInfo(TAG, "Evaluating recording due to reason %s", recordingReason);
        // Reads the persisted status rather than the static cache.
        TelematicsStatusType telematicsCurrentStatus = getStatus(getApplicationContext());

        if (telematicsCurrentStatus != TelematicsStatusType.Active) {

            switch (telematicsCurrentStatus) {
                case Recording:
                    logger.logWarn(TAG, "Already recording. Ignoring request to start new recording.");
                    break;
                case AwaitingJourneyEnd:
                    logger.logWarn(TAG,
                            "Waiting for journey that exceeded maximum recording time to end so no new recording can start.");
                    break;
                case InError:
                    logger.logWarn(TAG, "In error so ignoring request to evaluate recording");
                    break;
                default:
                    logger.logWarn(TAG, "Not active so ignoring request to evaluate recording");
                    break;
            }
        } else {
            // A fresh battery monitor and evaluator are built for each request.
            DefaultTelematicsBatteryMonitor telematicsBatteryMonitor = new DefaultTelematicsBatteryMonitor(this);
            TelematicsRecordingEvaluator recordingEvaluator = new TelematicsRecordingEvaluator(
                    LOW_RESOLUTION_RECORDING_BATTERY_THRESHOLD,
                    telematicsBatteryMonitor);

            TelematicsRecordingType telematicsRecordingType = recordingEvaluator.evaluateRecording();
            // With None the status stays Active and nothing else changes.
            if (telematicsRecordingType == TelematicsRecordingType.None) {
                logger.logWarn(TAG, "The recording type requested is None so no recording will take place.");
            } else {
                // When set, monitoring is stopped first and recording starts from the stop
                // callback; otherwise recording starts now with monitoring still running.
                if (configuration.isDetectedActivityTriggerDeactivatedOnRecordStart()) {
                    logger.logWarn(TAG,
                            "Server Settings have requested Detected Activity Trigger to be deactivated when recording starts. Doing that now and then recording will start.");
                    stopMonitoringAndRecord(recordingReason, recordingTime, telematicsRecordingType);
                } else {
                    startRecording(telematicsRecordingType, recordingReason, recordingTime);
                }
            }
        }
    }

    /**
     * Chains stop then record: a true result starts recording, anything else sets InError. An
     * error that comes with a true result is logged, and recording still starts.
     */
    @RequiresApi
    private void stopMonitoringAndRecord(String recordingReason, int recordingTime, TelematicsRecordingType telematicsRecordingType) {
        TelematicsCompletionHandler<Boolean> stopMonitoringHandler = new TelematicsCompletionHandler<Boolean>() {

            @Override
            public void onComplete(Exception error, Boolean monitoringWasStopped) {
                if (error != null) {
                    logger.logError(TAG, "Exception while stopping monitoring %s", error.getMessage());
                }

                if (monitoringWasStopped) {
                    startRecording(telematicsRecordingType, recordingReason, recordingTime);
                } else {
                    setStatus(TelematicsStatusType.InError);
                }
            }
        };

        // Stored in the field so startRecording can try to remove it once recording begins.
        monitoringCompletionHandler = stopMonitoringHandler;
        // true tells the manager that this stop comes ahead of a recording.
        stopMonitoring(stopMonitoringHandler, true);
    }

    /**
     * Stops through a newly built manager, not the field, so the handler is registered on that new
     * instance; exceptions are only logged.
     */
    @RequiresApi
    private void stopMonitoring(TelematicsCompletionHandler<Boolean> handler, boolean stoppingForRecord) {
        if (stoppingForRecord) {
            logger.logInfo(TAG, "Stopping monitoring to record.");
        } else {
            logger.logInfo(TAG, "Stopping monitoring");
        }

        try {
            DefaultTelematicsMonitoringManager monitoringManager = new DefaultTelematicsMonitoringManager(this.getApplicationContext());

            if (handler != null) {
                monitoringManager.register(handler);
            }

            monitoringManager.stop(stoppingForRecord);
        } catch (Exception e) {
            logger.logError(TAG, "Error while stopping Telematics Monitor: " + e.getMessage());
        }
    }

    @RequiresApi
    private void startRecording(TelematicsRecordingType telematicsRecordingType, String recordingReason, int recordingTime) {
        logger.logInfo(TAG, "Starting to record using recording type with description: %s started by %s", telematicsRecordingType.getDescription(), recordingReason);

        // Drops the pending monitoring callback from the field manager before recording begins.
        if (monitoringManager != null && monitoringCompletionHandler != null) {
            monitoringManager.remove(monitoringCompletionHandler);
            monitoringCompletionHandler = null;
        }

        // Telephony and headset monitoring start before the device id check, so they are requested
        // even when recording then fails with InError.
        startMonitoringTelephony();
        startListeningForHeadSetEvents();

        TelematicsConfiguration config = getConfiguration();

        // A non-empty device id is required; the credentials are then read without a null check,
        // so they must be present whenever a device id is.
        if (config != null && config.getDeviceId() != null && !config.getDeviceId().isEmpty()) {
            final Context context = getApplicationContext();

            Intent intent = new Intent(context, TelematicsRecordingService.class);
            // Recording type and ids travel as extras under the recording service's own keys;
            // recordingTime is in milliseconds.
            intent.putExtra("io.telematics.lib.recording.RECORDING_TYPE_EXTRA", telematicsRecordingType);
            intent.putExtra("io.telematics.lib.recording.RECORDING_DEVICE_ID_EXTRA", config.getDeviceId());
            intent.putExtra("io.telematics.lib.recording.RECORDING_INSTALLATION_ID_EXTRA", config.getAuthenticationCredentials().getInstallationId());
            intent.putExtra("io.telematics.lib.recording.RECORDING_USER_ID_EXTRA", config.getAuthenticationCredentials().getUserId());
            intent.putExtra("io.telematics.lib.recording.RECORDING_CLOUD_POOL_ID_EXTRA", config.getAuthenticationCredentials().getIdentityPoolId());
            intent.putExtra("io.telematics.lib.recording.RECORDING_CLOUD_ID_EXTRA", config.getAuthenticationCredentials().getTelematicsId());
            intent.putExtra(RECORDING_TIME_EXTRA, recordingTime);

            logger.logInfo(TAG, "Starting recording for " + recordingTime + " milliseconds");
            // From Android O a background start must use startForegroundService, and the started
            // service then has to call startForeground promptly.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                // Use normal start service for below O
                context.startService(intent);
            } else {
                // Use foreground service for O and above
                logger.logInfo(TAG, "Android-O or greater. Starting recording in foreground");
                context.startForegroundService(intent);
            }

            // The status becomes Recording once the start request is sent, not when the recording
            // service confirms it.
            setStatus(TelematicsStatusType.Recording);
            // The detail joins description and reason with a bar; description X and reason Y give
            // "X|Y".
            scheduleEventUpload("REC_ON", telematicsRecordingType.getDescription() + "|" + recordingReason);

            checkBatteryOptimisationState("Checking if optimised for battery use due to recording");

        } else {
            logger.log(TAG, TelematicsAppEventType.Error, "Needed to record but no device id is captured. Please stop, reconfigure and start the service.");
            setStatus(TelematicsStatusType.InError);
        }
    }

    /**
     * When not recording, the handler still hears success. Otherwise the status moves to
     * RecordingStopped, a stop intent goes to the recording service, and the handler hears success
     * straight away, before the service has stopped.
     */
    @RequiresApi
    private void stopRecording(String reason, TelematicsCompletionHandler<Boolean> stopRecordingCompletionHandler) {
        TelematicsStatusType status = getStatus();


        if (status != TelematicsStatusType.Recording) {

            logger.logInfo(TAG, "Request to stop recording when not recording. Doing nothing.");

            if (stopRecordingCompletionHandler != null) {
                stopRecordingCompletionHandler.onComplete(null, true);
            } else {
                logger.logWarn(TAG, "No completion handler provided to request to stop recording.");
            }

        } else {

            logger.logInfo(TAG, "Sending request to Recording Service to stop.");
            // The status changes before the stop intent is sent; onRecordingStopped decides the
            // next state when a RECORDING_STOPPED_ACTION intent arrives.
            setStatus(TelematicsStatusType.RecordingStopped);

            Intent intent = new Intent(getApplicationContext(), TelematicsRecordingService.class);
            intent.setAction("io.telematics.lib.recording.RECORDING_STOP_ACTION");
            intent.putExtra("io.telematics.lib.recording.RECORDING_STOP_EXTRA", reason);
            // A plain startService carries the stop action to the recording service as a start
            // command.
            getApplicationContext().startService(intent);

            if (stopRecordingCompletionHandler != null) {
                stopRecordingCompletionHandler.onComplete(null, true);
            } else {
                logger.logWarn(TAG, "No completion handler provided to request to stop recording.");
            }
        }
    }

    /**
     * Stops telephony and headset monitoring, posts REC_OFF, then picks the next state from the
     * reason. Error reasons give InError, exceeding the maximum time waits for the journey to end,
     * the service-stopping reason makes no change, and any other reason restarts monitoring.
     */
    @RequiresApi
    private void onRecordingStopped(String reason) {
        String stopReason = reason;
        if (stopReason == null) {
            stopReason = "NO REASON SUPPLIED";
        }
        logger.log(TAG, TelematicsAppEventType.Information, "Received recording stop notification. The reason for stopping is " + stopReason);

        stopMonitoringTelephony();
        stopListeningForHeadSetEvents();
        scheduleEventUpload("REC_OFF", reason);


        // Matching is exact, so any other wording falls through to the later branches.
        if (stopReason.equals("io.telematics.lib.recording.RECORDING_ERROR_INSUFFICIENT_RECORDING_INFO") || stopReason.equals("io.telematics.lib.recording.RECORDING_ERROR_NO_LOCATION_SERVICE")) {
            logger.log(TAG, TelematicsAppEventType.Error, String.format(Locale.UK, "Recording stopped due to error: %s ", reason));
            setStatus(TelematicsStatusType.InError);
        } else if (stopReason.equals("The maximum time specified for recording has been exceeded.")) {
            awaitJourneyEnd();
        } else if (!stopReason.equals("Telematics Service is stopping")) {
            // RecordingStopped holds until the restart callback sets Active or InError.
            setStatus(TelematicsStatusType.RecordingStopped);

            startMonitoring(new TelematicsCompletionHandler<Boolean>() {
                @Override
                public void onComplete(Exception e, Boolean result) {
                    if (e == null) {
                        logger.logInfo(TAG, "Started monitoring after recording end.");
                        setStatus(TelematicsStatusType.Active);
                    } else {
                        logger.logError(TAG, "Could not start monitoring after recording stopped due to exception: " + e.getMessage());
                        setStatus(TelematicsStatusType.InError);
                    }
                    // Removes itself from the field manager, which startMonitoring ensures is
                    // non-null before registering.
                    monitoringManager.remove(this);
                }
            });

        }
    }

    //We don't log if the event was successful or not here.
    private void scheduleEventUpload(String event, String detail) {
        // Event codes posted from this class are SVC_START, SVC_STOP, SVC_REBOOT, SVC_UPDT, REC_ON
        // and REC_OFF, each with free-text detail.
        TelematicsEventPoster.scheduleEventUpload(getApplicationContext(), event, detail);
    }

    // Stops periodic work, then any recording, then monitoring. Recording is tested for first,
    // as the monitoring handler sets Setup. Each stop calls the completion handler.
    @RequiresApi
    private void stopTelematicsService() {
        logger.logInfo(TAG, "Stopping.");
        // Called synchronously from stopRecording after it has set RecordingStopped, and moves the
        // status on to Setup.
        TelematicsCompletionHandler<Boolean> stopRecordingSpecificHandler = new TelematicsCompletionHandler<Boolean>() {

            @Override
            public void onComplete(Exception e, Boolean isStopped) {

                if (e != null) {
                    logger.logError(TAG, "Error stopping recording %s", e.getMessage());
                } else {
                    if (isStopped) {
                        logger.logInfo(TAG, "Stopped.");
                    } else {
                        logger.logWarn(TAG, "Request to stop recording did not return an exception but isStopped is false. Will set status to setup anyway.");
                    }

                    setStatus(TelematicsStatusType.Setup);
                }

                if (serviceStateChangeCompletionHandler != null) {
                    serviceStateChangeCompletionHandler.onComplete(e, getStatus());
                }
            }
        };

        try {
            // Cancelled first, in its own try, so a scheduler error cannot keep recording and
            // monitoring from stopping.
            stopPeriodicWork();
        } catch (Exception e) {
            logger.logError(TAG, "Error stopping all periodic work %s", e.getMessage());
        }

        boolean recording = getStatus() == TelematicsStatusType.Recording;

        if (recording) {
            stopRecording("Telematics Service is stopping", stopRecordingSpecificHandler);
        } else if (getStatus() == TelematicsStatusType.Unauthenticated) {
            setStatus(TelematicsStatusType.Setup);
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(null, getStatus());
            }
        }

        try {
            // Sets Setup whatever error or result the stop reports, then tries to unregister
            // itself.
            monitoringCompletionHandler = new TelematicsCompletionHandler<Boolean>() {
                @Override
                public void onComplete(Exception error, Boolean stopped) {
                    setStatus(TelematicsStatusType.Setup);

                    if (serviceStateChangeCompletionHandler != null) {
                        serviceStateChangeCompletionHandler.onComplete(null, getStatus());
                    }

                    if (monitoringManager != null && monitoringCompletionHandler != null) {
                        monitoringManager.remove(monitoringCompletionHandler);
                        monitoringCompletionHandler = null;
                    }

                }
            };

            // false marks an ordinary stop rather than one ahead of recording.
            stopMonitoring(monitoringCompletionHandler, false);

        } catch (Exception e) {
            logger.logError(TAG, "Error stopping all monitoring %s status is %s", e.getMessage(), getStatus());
        }

        // Posted even if stopping failed.
        scheduleEventUpload("SVC_STOP", "");
    }

    /**
     * Gates on status and configuration through TelematicsReportRunEvaluator, then builds a
     * reporter over the repository and runs the report on this work thread.
     */
    @RequiresApi
    private void runReport(int reportType) {

        // A refused report goes through handleReportException, which also checks whether
        // registration was lost.
        if (!TelematicsReportRunEvaluator.canReportBeRun(getStatus(), getConfiguration())) {
            logger.logError(TAG, "Can not run requested report for report type " + reportType + ". The Telematics State and configuration is not acceptable.");
            handleReportException("Can not run report in current state");
            return;
        }

        TelematicsRepository telematicsRepository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(getApplicationContext());
        TelematicsReporter telematicsReporter = TelematicsReporterFactory.createReporterInstance(logger, telematicsRepository);

        if (reportType == STORED_JOURNEY_REPORT_TYPE) {
            generateStoredJourneysReport(telematicsReporter);
        } else {
            getDrivingScorecard(telematicsReporter);
        }
    }

    private void generateStoredJourneysReport(TelematicsReporter telematicsReporter) {
        logger.logInfo(TAG, "Retrieving stored journeys");

        // Without a handler the repository is not queried at all.
        if (journeyRequestCompletionHandler == null) {
            logger.logWarn(TAG, "Journey Request Completion Handler was null when journey request returned.");
            return;
        }

        List<JourneySummary> storedJourneys;
        try {

            storedJourneys = telematicsReporter.getJourneySummaries();
            if (storedJourneys == null) {
                logger.logWarn(TAG, "Null result from repository when getting stored journeys.");
                // A null list is sent as an empty list, so a successful request never delivers
                // null.
                journeyRequestCompletionHandler.onComplete(null, new ArrayList<JourneySummary>());
            } else {
                logger.logInfo(TAG, "Got %d journeys from repository.", storedJourneys.size());
                // The list is non-null here, so receiveStoredJourneys takes its non-null branch.
                receiveStoredJourneys(storedJourneys);
            }
        } catch (Exception ex) {
            logger.logError(TAG, "Error retrieving stored journeys", ex);
            handleReportException(ex.getMessage());
        }

    }

    private void getDrivingScorecard(TelematicsReporter telematicsReporter) {
        try {
            // A null scorecard is passed on to the handler as it is.
            DrivingScorecard scorecard = telematicsReporter.getDrivingScorecard();
            receiveDrivingScorecard(scorecard);
        } catch (Exception ex) {
            logger.logError(TAG, "Exception while retrieving Driving Scorecard", ex);
            handleReportException(ex.getMessage());
        }
    }


    // Stops the service and marks it as in error until the user is registered again.
    @RequiresApi
    private void handleLostDeviceRegistration() {
        logger.logError(TAG, "The user's device registration has been lost or corrupted. Shutting Telematics Service down until user is re-registered.");
        stopTelematicsService();
        // Applied after the stop, so InError replaces any Setup the stop has already set.
        setStatus(TelematicsStatusType.InError);
    }

    /**
     * Reloads the configuration into the field as a side effect, then reports loss when
     * credentials are absent or not marked registered.
     */
    @RequiresApi
    private boolean isDeviceRegistrationLost() {
        configuration = telematicsConfigurationManager.loadConfiguration();
        return (configuration.getAuthenticationCredentials() == null
                || !configuration.getAuthenticationCredentials().isRegisteredWithServer());
    }

    /**
     * On lost registration the service is shut down and set to InError, and the error is wrapped
     * in TelematicsDeviceRegistrationException to mark that case. Both report handlers receive the
     * same exception, whichever report was asked for.
     */
    @RequiresApi
    private void handleReportException(String message) {
        boolean deviceRegistrationLost = isDeviceRegistrationLost();
        if (deviceRegistrationLost) {
            logger.logWarn(TAG, "Registration is lost. Report could not be loaded");
            handleLostDeviceRegistration();
        }

        Exception ex = deviceRegistrationLost ? new TelematicsDeviceRegistrationException(new Exception(message)) : new Exception(message);

        if (journeyRequestCompletionHandler != null) {
            journeyRequestCompletionHandler.onComplete(ex, null);
        }

        if (drivingScorecardRequestCompletionHandler != null) {
            drivingScorecardRequestCompletionHandler.onComplete(ex, null);
        }
    }

    private void receiveStoredJourneys(List<JourneySummary> storedJourneys) {
        if (journeyRequestCompletionHandler == null) {
            logger.logWarn(TAG, "No Journey Request Completion Handler to receive returned stored journeys.");
            return;
        }

        // Only reached with null if called from outside generateStoredJourneysReport; null becomes
        // an empty list.
        if (storedJourneys == null) {
            logger.logInfo(TAG, "Received 0 stored journeys");
            journeyRequestCompletionHandler.onComplete(null, new ArrayList<JourneySummary>());
        } else {
            logger.logInfo(TAG, "Received %d stored journeys", storedJourneys.size());
            journeyRequestCompletionHandler.onComplete(null, storedJourneys);
        }
    }

    private void receiveDrivingScorecard(DrivingScorecard drivingScorecard) {

        // With no handler the scorecard is dropped after the warning.
        if (drivingScorecardRequestCompletionHandler == null) {
            logger.logWarn(TAG, "Got driving scorecard result but no completion handler to receive it.");
            return;
        }
        logger.logInfo(TAG, "Got a driving scorecard back.");
        drivingScorecardRequestCompletionHandler.onComplete(null, drivingScorecard);
    }

    /**
     * Queues a one-off TelematicsLogArchiveWorker through WorkManager. The handler hears true once
     * the request is queued, not when the upload finishes, and false with the exception if queuing
     * throws.
     */
    private void performLogUpload() {
        logger.logInfo(TAG, "Scheduling on demand, one-off log upload");

        try {
            Context context;
            context = getApplicationContext();

            //Create one-off job.
            WorkRequest logUploadWorkRequest = new OneTimeWorkRequest.Builder(TelematicsLogArchiveWorker.class).build();

            //Launch one-off job.
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueue(logUploadWorkRequest);

            if (logUploadCompletionHandler != null) {
                logUploadCompletionHandler.onComplete(null, true);
            }
        } catch (Exception e) {
            logger.logError(TAG, e, "Encountered while scheduling one-off log upload.");

            if (logUploadCompletionHandler != null) {
                logUploadCompletionHandler.onComplete(e, false);
            }
        }
    }

    /**
     * Any status other than Installed or Setup, Recording and Active included, becomes InError;
     * recording and monitoring are not stopped here.
     */
    @RequiresApi
    private void handleGPSOff() {
        if (getStatus() != TelematicsStatusType.Installed && getStatus() != TelematicsStatusType.Setup) {
            setStatus(TelematicsStatusType.InError);
        }
    }

    /**
     * Only Active and InError restart monitoring; Recording, RecordingStopped, AwaitingJourneyEnd
     * and other statuses match no case and stay as they are.
     */
    @RequiresApi
    private void handleGPSOn() {
        if (getStatus() != TelematicsStatusType.Installed && getStatus() != TelematicsStatusType.Setup) {

            switch (getStatus()) {
                case Active:
                case InError:
                    logger.logInfo(TAG, "Restarting monitoring after GPS Turned On.");
                    // An InError status from any cause is retried here and becomes Active if
                    // monitoring starts.
                    monitoringCompletionHandler = new TelematicsCompletionHandler<Boolean>() {
                        @Override
                        public void onComplete(Exception e, Boolean result) {
                            if (e == null) {
                                setStatus(TelematicsStatusType.Active);
                            } else {
                                logger.log(TAG, TelematicsAppEventType.Error, "Could not start monitoring after GPS restored. " + e.getMessage());
                                setStatus(TelematicsStatusType.InError);
                            }

                            if (monitoringManager != null) {
                                if (monitoringCompletionHandler != null) {
                                    monitoringManager.remove(monitoringCompletionHandler);
                                }
                            } else {
                                logger.logWarn(TAG, "Unexpected case of Monitoring Manager being null while handling GPS switched on.");
                            }

                            monitoringCompletionHandler = null;
                        }
                    };

                    startMonitoring(monitoringCompletionHandler);
                    break;

            }
        }
    }

    /**
     * Only asks the configuration manager to reload; the status is not touched.
     */
    @RequiresApi
    private void toggleNotifications() {
        logger.logInfo(TAG, "Noting notifications have been toggled.");
        telematicsConfigurationManager.loadConfiguration();
    }

    /**
     * AwaitingJourneyEnd is set before JourneyEndMonitoringService starts, so record requests
     * arriving meanwhile are refused by evaluateRecording.
     */
    private void awaitJourneyEnd() {
        logger.logInfo(TAG, "Waiting for journey exceeding maximum recording time to end.");
        setStatus(TelematicsStatusType.AwaitingJourneyEnd);

        Intent journeyEndMonitoringService = new Intent(getApplicationContext(), JourneyEndMonitoringService.class);
        getApplicationContext().startService(journeyEndMonitoringService);
    }

    /**
     * Skipped below Android M; stopMonitoringTelephony applies the same gate so start and stop
     * stay paired.
     */
    private void startMonitoringTelephony() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logger.logInfo(TAG, "Starting telephony monitoring ignored as Android less than M.");
            return;
        }

        logger.logInfo(TAG, "Requesting telephony monitoring.");
        Intent telephonyMonitoringService = new Intent(getApplicationContext(), TelematicsTelephonyMonitoringService.class);
        try {
            // Android O and later need startForegroundService for a start from the background.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(telephonyMonitoringService);
            } else {
                getApplicationContext().startService(telephonyMonitoringService);
            }
        } catch (Exception e) {
            logger.logError(TAG, "Error Monitoring Telephony: " + e.getMessage());
            // The SDK check comes first because ForegroundServiceStartNotAllowedException exists
            // only from Android S. A refused start prompts a battery optimisation check, which
            // broadcasts when optimisation is in effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
                logger.logError(TAG, "Error Monitoring Telephony Android > 12: " + e.getMessage());
                checkBatteryOptimisationState("Checking if optimised for battery use due to Telematics Service Start");
            }
        }

    }

    private void stopMonitoringTelephony() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logger.logInfo(TAG, "Stopping telephony monitoring ignored as Android less than M.");
            return;
        }

        logger.logInfo(TAG, "Requesting stop of telephony monitoring.");
        Intent telephonyMonitoringService = new Intent(getApplicationContext(), TelematicsTelephonyMonitoringService.class);
        getApplicationContext().stopService(telephonyMonitoringService);
    }

    /**
     * Unlike telephony, headset monitoring has no minimum Android version.
     */
    private void startListeningForHeadSetEvents() {
        logger.logInfo(TAG, "Starting to listen to headset events.");
        Intent headsetMonitoringService = new Intent(getApplicationContext(), TelematicsHeadsetMonitoringService.class);
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(headsetMonitoringService);
            } else {
                getApplicationContext().startService(headsetMonitoringService);
            }
        } catch (Exception e) {
            logger.logError(TAG, "Error Monitoring Headset: " + e.getMessage());
        }
    }

    private void stopListeningForHeadSetEvents() {
        logger.logInfo(TAG, "Stopping listening to headset events.");
        Intent headsetMonitoringService = new Intent(getApplicationContext(), TelematicsHeadsetMonitoringService.class);
        getApplicationContext().stopService(headsetMonitoringService);
    }

    /**
     * After a reboot, a status showing the service had been started restarts monitoring with no
     * callback, so the stored status stays as it was, even Recording. Installed, Setup and other
     * statuses start nothing.
     */
    private void onBootUp() {
        TelematicsStatusType status = getStatus();
        switch (status) {
            case Active:
            case InError:
            case AwaitingJourneyEnd:
            case Recording:
            case RecordingStopped:
                logger.logInfo(TAG, "Restarting Monitoring following reboot.");
                startMonitoring(null);
                scheduleEventUpload("SVC_REBOOT", "Restarting Monitoring following reboot.");
                break;
            default:
                logger.logWarn(TAG, "Will not start monitoring as the Telematics Service is not started. The current state is %s", status.name());
                break;
        }
    }

    /**
     * Acts only when TelematicsStatusUtility counts the status as started. It then runs the setup
     * checks, which restore the registration flag and restart monitoring, schedules periodic work
     * again as start does, and posts SVC_UPDT.
     */
    private void onUpdate() {
        TelematicsStatusType status = getStatus();

        if (TelematicsStatusUtility.isStarted(status)) {
            Context context = getApplicationContext();

            checkSetup(context, "Checking if optimised for battery use due to update to new Telematics Version");

            startPeriodicWork();

            // The detail names the library upgrade and the host app id, with its build in
            // brackets.
            scheduleEventUpload("SVC_UPDT", "Upgraded to Telematics: 5.5.0|Upgraded to Host: " + AppUtil.getAppId(context) + "(" + AppUtil.getAppBuild(context) + ")");
        } else {
            logger.logInfo(TAG, "Not responding to Telematics upgrade as the Telematics Service has not been started or has been stopped.");
        }
    }

    /**
     * Order: battery check, then the activity recognition check from Android Q, where that
     * permission became a runtime one, then restoring the registration flag and starting
     * monitoring with no callback.
     */
    private void checkSetup(@NotNull Context context, String reasonForBatteryMsg) {
        checkBatteryOptimisationState(reasonForBatteryMsg);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);

            // Notify the host app when the permission is not granted.
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                logger.logWarn(TAG, "Detected Activity Recognition Permission denied. Detected Activity Trigger will not fire, using only Geofence. Recording is unlikely until this permission is granted.");
                TelematicsEventBroadcaster.sendDetectedActivityPermissionDeniedEvent(context, logger);
            }
        }

        logger.logInfo(TAG, "Restoring registration flag of Telematics Library previously started.");
        // Restores the registered flag without a new registration request.
        telematicsConfigurationManager.noteIsRegistered();

        logger.logInfo(TAG, "Setting all triggers after upgrade of Telematics Library previously started.");
        startMonitoring(null);
    }

    /**
     * Delegates the test to BatteryOptimisationMonitor, passing the reason along, and broadcasts
     * only when the state is not optimal.
     */
    private void checkBatteryOptimisationState(String reasonForBatteryCheck) {
        logger.logInfo(TAG, "Checking battery optimisation state");
        Context context = getApplicationContext();
        boolean batteryOptimisationStateSet = BatteryOptimisationMonitor.isBatteryOptimisationStateOptimalForTelemetry(
                context,
                logger,
                reasonForBatteryCheck);

        if (!batteryOptimisationStateSet) {
            logger.logInfo(TAG, "Sending Battery Optimisation In Effect Broadcast.");
            TelematicsEventBroadcaster.sendBatteryOptimisationInEffectEvent(context, logger);
        }
    }

    /**
     * Works out the old and new channel id, name and priority with fallbacks. When any of them
     * differ, it deletes the old channel, creates the new one and reloads the configuration.
     */
    private void synchroniseNotificationChannelWithUpdatedConfiguration(NotificationConfiguration existingConfiguration, NotificationConfiguration newConfiguration, String defaultChannelId) {
        //If not on O or above then channels are irrelevant. Just need to take the new configuration and there is no clean up to do.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        //We need the existing channel id and name as those current channel details need to be deleted.
        //Then we need the new channel config to set-up the new channel.
        String existingChannelId = defaultChannelId;
        // With no existing configuration, the old channel is taken to use the default id as both
        // its id and its name, with high priority.
        String existingChannelName = defaultChannelId;
        boolean existingIsHighPriority = true;

        if (existingConfiguration != null) {
            if (existingConfiguration.getNotificationChannelId() != null) {
                existingChannelId = existingConfiguration.getNotificationChannelId();
            }

            if (existingConfiguration.getNotificationChannelName() != null) {
                existingChannelName = existingConfiguration.getNotificationChannelName();
            }

            // Priority has no null state, so it is taken from the existing configuration whenever
            // one exists.
            existingIsHighPriority = existingConfiguration.isHighPriority();
        }

        String newChannelName = newConfiguration.getNotificationChannelName();
        boolean newChannelHighPriority = newConfiguration.isHighPriority();

        //Fall back to the existing channel values if the updated configuration is missing them.
        if(newChannelName == null || newChannelName.isEmpty()){
            // Example: the old id and name are both the default id, and the new configuration
            // gives the name Trips, no id and the same priority. The id stays the default and only
            // the name differs, so the channel is recreated under the default id as Trips.
            newChannelName = existingChannelName;
        }

        String newChannelId = newConfiguration.getNotificationChannelId();
        if(newChannelId == null || newChannelId.isEmpty()){
            newChannelId = existingChannelId;
        }

        // Any one difference triggers the rebuild; identical values leave the channel alone and
        // skip the reload.
        boolean channelIdChanged = !newChannelId.equals(existingChannelId);
        boolean channelNameChanged = !newChannelName.equals(existingChannelName);
        boolean priorityChanged = existingIsHighPriority != newChannelHighPriority;

        //Make the changes
        if(channelIdChanged || channelNameChanged || priorityChanged) {
            //Always delete the existing channel before making the replacement.
            try {
                // Android does not let an app change a channel's importance once it exists, so a
                // priority change needs the channel deleted and made again; the delete has its own
                // try so creation is still attempted if it fails.
                NotificationUtility.deleteChannel(getApplicationContext(), logger, TAG, existingChannelId);
            } catch (Exception e) {
                logger.logError(TAG, e, "Error deleting channel " + existingChannelId + " to be replace with " + newChannelId);
            }

            //Make channel against new config.
            try {
                NotificationUtility.makeNotificationChannel(getApplicationContext(), logger, TAG, newChannelId, newChannelName, newChannelHighPriority);
            } catch (Exception e) {
                logger.logError(TAG, e, "Error creating channel " + newChannelId + " to replace " + existingChannelId);
            }

            // Reloads so the cached configuration matches the stored one after the channel change.
            configuration = telematicsConfigurationManager.loadConfiguration();
        }
    }
}

package io.telematics.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;

import com.amazonaws.services.cognitoidentity.model.InvalidParameterException;

import io.telematics.lib.configuration.DefaultTelematicsConfiguration;
import io.telematics.lib.configuration.NotificationConfiguration;
import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.configuration.TelematicsConfigurationManager;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.configuration.TelematicsConfigurationStringReader;
import io.telematics.lib.configuration.TelematicsEnvironmentType;
import io.telematics.lib.data.TelematicsRepository;
import io.telematics.lib.data.TelematicsRepositoryFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.entity.DrivingScorecard;
import io.telematics.lib.entity.Journey;
import io.telematics.lib.entity.JourneySummary;
import io.telematics.lib.exceptionHandling.InvalidSignatureException;
import io.telematics.lib.exceptionHandling.InvalidTelematicsConfigurationStringException;
import io.telematics.lib.exceptionHandling.TelematicsDeviceRegistrationException;
import io.telematics.lib.job.TelematicsJobScheduler;
import io.telematics.lib.job.TelematicsJobSchedulerFactory;
import io.telematics.lib.monitoring.BatteryOptimisationMonitor;
import io.telematics.lib.monitoring.TelematicsTestRecordingTrigger;
import io.telematics.lib.reporting.TelematicsReporterFactory;
import io.telematics.lib.synchronisation.TelematicsCloudProxy;
import io.telematics.lib.synchronisation.TelematicsCloudProxyFactory;
import io.telematics.lib.synchronisation.TelematicsSettingsSynchroniserFactory;
import io.telematics.lib.utility.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Entry point for telematics functions
 */
public final class TelematicsServiceManager {
    // region Constants

    private static final String TAG = "TelematicsServiceManager";

    // endregion

    // region Setup

    @SuppressWarnings("SameParameterValue")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void setup(@NonNull Context context, @NonNull DefaultTelematicsConfiguration configuration, @Nullable final TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler) {
        // The handler is stored by createTelematicsServiceIntent before the work is enqueued, so
        // it is already in place when the service handles the action. The configuration travels as
        // an intent extra, so it must stay Serializable or Parcelable.
        Intent intent = createTelematicsServiceIntent(context, serviceStateChangeCompletionHandler, "io.telematics.lib.CONFIGURATION_ACTION");
        intent.putExtra("io.telematics.lib.CONFIGURATION_EXTRA", configuration);
        // Every enqueueWork call in this class uses job id 1. JobIntentService requires one id per
        // service class, so all actions share a single queue and are processed one at a time, in
        // order.
        JobIntentService.enqueueWork(context, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);
    }

    @SuppressWarnings("WeakerAccess")
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void setup(@NonNull Context context, @NonNull String configurationString, @Nullable TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler) {
        DefaultTelematicsConfiguration configuration;
        try {
            DefaultTelematicsLoggerFactory.getInstance().getLogger(context).logInfo(TAG, "Reading " + configurationString);
            configuration = configurationFromString(configurationString);
            // A null parse result is turned into the same exception as a malformed string, so both
            // cases are logged and reported the same way.
            if (configuration == null) {
                throw new InvalidTelematicsConfigurationStringException(configurationString, "Parsing configuration string resulted in null configuration.");
            }
        } catch (InvalidTelematicsConfigurationStringException | InvalidSignatureException invalidTelematicsConfigurationStringException) {
            DefaultTelematicsLoggerFactory.getInstance()
                    .getLogger(context)
                    .log(TAG, TelematicsAppEventType.Error, invalidTelematicsConfigurationStringException.getMessage());
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(invalidTelematicsConfigurationStringException, TelematicsStatusType.InError);
            }
            return;
        } catch (Exception genericException) {
            DefaultTelematicsLoggerFactory.getInstance()
                    .getLogger(context)
                    .logError(TAG, "Error interpreting configuration from string: " + genericException.getMessage());
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(genericException, TelematicsStatusType.InError);
            }
            return;
        }

        // The configuration is non-null here; only a successful parse reaches the service.
        TelematicsServiceManager.setup(context, configuration, serviceStateChangeCompletionHandler);
    }

    // endregion

    // region Helpers
    @NonNull
    private static TelematicsConfigurationManager getConfigurationManager(@NonNull Context context) {
        // loadConfiguration runs on every call before the manager is returned, so callers never
        // need to load it themselves.
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        TelematicsConfigurationManager configurationManager = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(logger, context);
        configurationManager.loadConfiguration();
        return configurationManager;
    }

    /**
     * May be null. The getters below that dereference it without a check require a stored
     * configuration.
     */
    @Nullable
    private static TelematicsConfiguration getConfiguration(@NonNull Context context) {
        return getConfigurationManager(context).getConfiguration();
    }

    /**
     * Method to determine whether or not the user requires registration / authentication.
     *
     * @return True if stored authentication credentials exist but are not yet registered with the server.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean requiresAuthorization(@NonNull Context context) {
        // False when there is no configuration or no credentials, so an unconfigured library is
        // not treated as needing authorization. Callers then go on to the service.
        TelematicsConfiguration configuration = getConfiguration(context);
        return configuration != null
                && configuration.getAuthenticationCredentials() != null
                && !configuration.getAuthenticationCredentials().isRegisteredWithServer();
    }

    /**
     * Method to request callbacks for service state status.
     *
     * @param serviceTelematicsCompletionHandler Handler to execute when the telematics service performs next requested action.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void requestStatusUpdates(@NonNull TelematicsCompletionHandler<TelematicsStatusType> serviceTelematicsCompletionHandler) {
        // The list is null whenever no listener is registered; this method and removeStatusUpdates
        // keep that rule. The same handler added twice is registered twice.
        if (TelematicsService.statusListeners == null) {
            TelematicsService.statusListeners = new ArrayList<>();
        }

        TelematicsService.statusListeners.add(serviceTelematicsCompletionHandler);
    }

    /**
     * Method to stop receiving service state / status updates.
     *
     * @param serviceTelematicsCompletionHandler Handler previously provided to requestStatusUpdates which is no longer required.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void removeStatusUpdates(@NonNull TelematicsCompletionHandler<TelematicsStatusType> serviceTelematicsCompletionHandler) {
        // List.remove(Object) removes only the first matching entry, so a handler added twice
        // needs two removals.
        if (TelematicsService.statusListeners != null && TelematicsService.statusListeners.contains(serviceTelematicsCompletionHandler)) {
            TelematicsService.statusListeners.remove(serviceTelematicsCompletionHandler);
        }

        // An emptied list is reset to null, keeping the rule that null means no listeners.
        if (TelematicsService.statusListeners != null && TelematicsService.statusListeners.isEmpty()) {
            TelematicsService.statusListeners = null;
        }
    }

    // endregion

    // region Events

    /**
     * Monitor for telemetry recording events with the telematics library.
     *
     * @param serviceStateChangeCompletionHandler Handler to execute when the telematics libraries finishes an action.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void start(@NonNull Context hostApplicationContext, @Nullable TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler) {
        // An unauthorized state is reported synchronously with Unauthenticated status, and the
        // start action is never enqueued.
        if (requiresAuthorization(hostApplicationContext)) {
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(new TelematicsDeviceRegistrationException(), TelematicsStatusType.Unauthenticated);
            }
            return;
        }

        requestTelematicsServiceStateChangeAction(hostApplicationContext, serviceStateChangeCompletionHandler, "io.telematics.lib.START_ACTION");
    }

    /**
     * Stop active telemetry monitoring.
     *
     * @param serviceStateChangeCompletionHandler Handler to execute when the telematics libraries finishes an action.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void stop(@NonNull Context hostApplicationContext, @Nullable TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler) {
        if (requiresAuthorization(hostApplicationContext)) {
            if (serviceStateChangeCompletionHandler != null) {
                serviceStateChangeCompletionHandler.onComplete(new TelematicsDeviceRegistrationException(), TelematicsStatusType.Unauthenticated);
            }
            return;
        }

        requestTelematicsServiceStateChangeAction(hostApplicationContext, serviceStateChangeCompletionHandler, "io.telematics.lib.STOP_ACTION");
    }

    // endregion

    // region Reporting

    /**
     * Requests the set of stored journey summary records from the library.
     *
     * @param journeyRequestCompletionHandler Handler to execute on request completion / failure.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void loadStoredJourneys(@NonNull Context hostApplicationContext, @NonNull TelematicsCompletionHandler<List<JourneySummary>> journeyRequestCompletionHandler) {
        // On the unauthorized path the handler gets an empty list rather than null, alongside the
        // exception.
        if (requiresAuthorization(hostApplicationContext)) {
            journeyRequestCompletionHandler.onComplete(new TelematicsDeviceRegistrationException(), new ArrayList<JourneySummary>());
            return;
        }

        // Single static slot: a second request made before the first report is delivered replaces
        // the first handler, so the earlier caller is never called back.
        TelematicsService.journeyRequestCompletionHandler = journeyRequestCompletionHandler;

        Intent intent = new Intent(hostApplicationContext, TelematicsService.class);
        intent.setAction("io.telematics.lib.REPORT_REQUEST_ACTION");
        // Report type 1 selects the journey summary report; loadDrivingScorecard sends 2 on the
        // same action.
        intent.putExtra("io.telematics.lib.reporting.REPORT_TYPE_EXTRA", TelematicsService.STORED_JOURNEY_REPORT_TYPE);
        JobIntentService.enqueueWork(hostApplicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void getJourneyDetails(@NonNull Context hostApplicationContext, long journeyId, @NonNull TelematicsCompletionHandler<Journey> handler) {
        // The handler is called with a null journey and the exception, and nothing is queried.
        if (requiresAuthorization(hostApplicationContext)) {
            handler.onComplete(new TelematicsDeviceRegistrationException(), null);
            return;
        }

        // This request does not go through the service queue. It builds a reporter over the
        // repository and passes the handler on, so the reporter decides when the handler runs.
        TelematicsRepository repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(hostApplicationContext);
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(hostApplicationContext);
        TelematicsReporterFactory.createReporterInstance(logger, repository).getJourneyDetails(journeyId, handler);
    }

    /**
     * Requests a driving scorecard from the library.
     *
     * @param drivingScorecardRequestCompletionHandler Handler to execute upon completion of a request for report of data insights.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void loadDrivingScorecard(@NonNull Context hostApplicationContext, @NonNull TelematicsCompletionHandler<DrivingScorecard> drivingScorecardRequestCompletionHandler) {
        // With no handler the result would have nowhere to go, so the call does nothing.
        if (drivingScorecardRequestCompletionHandler == null) {
            return;
        }
        if (requiresAuthorization(hostApplicationContext)) {
            drivingScorecardRequestCompletionHandler.onComplete(new TelematicsDeviceRegistrationException(), null);
            return;
        }

        // Same single-slot rule as the journey report: a later request replaces a handler still
        // waiting.
        TelematicsService.drivingScorecardRequestCompletionHandler = drivingScorecardRequestCompletionHandler;

        Intent intent = new Intent(hostApplicationContext, TelematicsService.class);
        intent.setAction("io.telematics.lib.REPORT_REQUEST_ACTION");
        intent.putExtra("io.telematics.lib.reporting.REPORT_TYPE_EXTRA", TelematicsService.DRIVING_SCORECARD_REPORT_TYPE);
        JobIntentService.enqueueWork(hostApplicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);
    }

    // endregion

    // region Information

    /**
     * Get the Telematics library version number.
     *
     * @return String version number.
     */
    public static String getTelematicsVersion() {
        return "5.5.0";
    }

    /**
     * Get the value of settingRefreshRate from the current TelematicsConfiguration.
     *
     * @return long The setting refresh rate in seconds.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static long getSettingRefreshRate(Context applicationContext) {
        // Requires a stored configuration; without one this throws NullPointerException.
        TelematicsConfiguration config = getConfiguration(applicationContext);
        return config.getConfigurationRefreshRateInSeconds();
    }


    /**
     * Get the value of maximumRecordingSeconds from the current TelematicsConfiguration.
     *
     * @return long The maximum record time in seconds.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static long getMaximumRecordingTime(Context applicationContext) {
        // Requires a stored configuration; without one this throws NullPointerException.
        TelematicsConfiguration config = getConfiguration(applicationContext);
        return config.getMaximumRecordingSeconds();
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int getDetectedActivityMinConfidence(Context applicationContext) {
        // Requires a stored configuration; without one this throws NullPointerException.
        TelematicsConfiguration config = getConfiguration(applicationContext);
        return config.getDetectedActivityMinimumConfidence();
    }

    /**
     * Gets the environment this user is allocated to
     *
     * @return Code of the configured environment.
     * @throws Exception Thrown when the telematics library has not been configured yet.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static String getUserEnvironmentCode(Context applicationContext) throws Exception {
        TelematicsConfiguration configuration = getConfiguration(applicationContext);

        // Unlike the other getters, absence of a configuration is reported here with a checked
        // exception.
        if (configuration == null) {
            throw new Exception("Telematics not configured yet.");
        }

        return TelematicsEnvironmentType.codeForStage(configuration.getEnvironmentType());
    }

    /**
     * Provides access to unique Identifier this device has been allocated.
     *
     * @return String Telematics ID, or null if not configured yet.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static String getTelematicsId(@NonNull Context hostApplicationContext) {
        // Null when unconfigured or when no credentials are stored. A non-null id does not mean
        // the credentials are registered with the server; requiresAuthorization checks that.
        TelematicsConfiguration configuration = getConfiguration(hostApplicationContext);
        if (configuration != null && configuration.getAuthenticationCredentials() != null) {
            return configuration.getAuthenticationCredentials().getUserId();
        } else {
            return null;
        }
    }

    // endregion

    // region Configuration

    @NonNull
    private static Intent createTelematicsServiceIntent(@NonNull Context hostApplicationContext, @Nullable TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler, String action) {
        // The service holds a single static slot for this handler. Each setup, start or stop call
        // overwrites whatever an earlier call left there, so only the latest handler is notified.
        // Null is stored as given.
        TelematicsService.serviceStateChangeCompletionHandler = serviceStateChangeCompletionHandler;

        Intent intent = new Intent(hostApplicationContext, TelematicsService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Helper to kick off a service state change action with completion posted to supplied handler.
     *
     * @param serviceStateChangeCompletionHandler Handler to executed upon requested action completion / failure.
     */
    private static void requestTelematicsServiceStateChangeAction(@NonNull Context hostApplicationContext, @Nullable TelematicsCompletionHandler<TelematicsStatusType> serviceStateChangeCompletionHandler, String action) {
        JobIntentService.enqueueWork(hostApplicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, createTelematicsServiceIntent(hostApplicationContext, serviceStateChangeCompletionHandler, action));
    }

    /**
     * Converts a configuration string into a configuration entity.
     *
     * @param configurationAsString String to be converted into a configuration.
     * @throws Exception when unable to read the string as a configuration.
     */
    private static DefaultTelematicsConfiguration configurationFromString(@SuppressWarnings("SameParameterValue") @NonNull String configurationAsString) throws Exception {
        // Any exception from the reader propagates to setup, which decides how it is logged and
        // reported.
        return TelematicsConfigurationStringReader.read(configurationAsString);
    }

    // endregion

    // Record upload history

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Calendar getLastPacketUploadDate(Context hostApplicationContext) {
        TelematicsRepository repository = TelematicsRepositoryFactory.getInstance().getTelematicsRepositoryInstance(hostApplicationContext);
        long timestamp = repository.getTimestampOfLastPacketUpload();

        // A stored timestamp of 0 means no upload has been recorded, and it is returned as null
        // rather than as the epoch start.
        return timestamp == 0 ? null : DateTimeUtility.fromEpochMilliseconds(timestamp);
    }

    /**
     * Returns the minimum supported Google Play services ID.
     */
    public static long getMinimumSupportedGooglePlayServicesId() {
        return BuildConfig.MINIMUM_PLAY_SERVICES_BUILD;
    }

    // endregion

    // region Internal helpers

    /**
     * Method to support storage of simple telematics configuration values in shared preferences repo.
     *
     * @param key         Key to store value under.
     * @param value       String value to store.
     * @param mContext    Parent object context.
     */
    private static void saveSharedPreferenceValue(String key, String value, Context mContext) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk later, without
        // reporting a write failure.
        editor.apply();
    }

    /**
     * Sends a new recording notification configuration to the telematics service.
     */
    public static void setRecordingNotificationConfiguration(NotificationConfiguration configuration, Context applicationContext)
            throws InvalidParameterException {
        // Both arguments are checked before anything is enqueued, so the service never receives a
        // null configuration.
        if (configuration == null) {
            throw new InvalidParameterException("Configuration provided was null.");
        }
        if (applicationContext == null) {
            throw new InvalidParameterException("Context provided is null.");
        }

        // Set new notification configuration

        Intent recordingConfigurationIntent = new Intent(applicationContext, TelematicsService.class);
        recordingConfigurationIntent.setAction("io.telematics.lib.RECORDING_NOTIFICATION_CONFIGURATION_ACTION");
        // Sent as an intent extra, so NotificationConfiguration must stay Serializable or
        // Parcelable.
        recordingConfigurationIntent.putExtra("io.telematics.lib.RECORDING_NOTIFICATION_CONFIGURATION_EXTRA", configuration);

        JobIntentService.enqueueWork(applicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, recordingConfigurationIntent);
    }

    // endregion

    // region Testing

    /**
     * Trigger to start test recordings.
     *
     * @param hostApplicationContext Host application context.
     * @return Trigger instance to start recording with.
     */
    public static TestRecordingTrigger createTestRecordingTrigger(Context hostApplicationContext) {
        return new TelematicsTestRecordingTrigger(hostApplicationContext);
    }

    // endregion

    // region Synchronisation

    /**
     * Getting telematics configuration from server.
     *
     * @param applicationContext Application context.
     * @param handler            Completion handler.
     */
    @SuppressWarnings("WeakerAccess")
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void synchroniseConfiguration(Context applicationContext, TelematicsCompletionHandler<TelematicsConfiguration> handler) {
        // A null context is reported through the handler when there is one; otherwise the call is
        // silently dropped.
        if (applicationContext == null) {
            if (handler != null) {
                handler.onComplete(new Exception("No application context provided."), null);
            }
            return;
        }

        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(applicationContext);
        // The one loaded manager is shared by the cloud proxy and the synchroniser.
        TelematicsConfigurationManager configurationManager = getConfigurationManager(applicationContext);
        TelematicsCloudProxy cloudProxy = TelematicsCloudProxyFactory.getInstance().getProxy(applicationContext, configurationManager);
        TelematicsJobScheduler jobScheduler = TelematicsJobSchedulerFactory.getInstance().createJobSchedulerInstanceForSchedlulingSpecifiedJobs(applicationContext);

        SettingSynchroniser synchroniser = new SettingSynchroniser(logger, handler, configurationManager, cloudProxy, jobScheduler);
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it. execute must
        // be called from the main thread, and each instance runs only once.
        synchroniser.execute();
    }

    /**
     * Requests battery optimisation check.
     *
     * @param applicationContext Application context.
     * @return True if the battery optimisation state is not optimal for telemetry.
     */
    @SuppressWarnings("unused")
    public static boolean isOptimisedForBattery(Context applicationContext) {
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(applicationContext);

        // Inverts the monitor's answer: true means the battery optimisation state is not optimal
        // for telemetry.
        return !BatteryOptimisationMonitor.isBatteryOptimisationStateOptimalForTelemetry(applicationContext, logger,
                "Checking if optimised for battery use due to request from host application.");
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean setShowDvPNotifications(Context applicationContext, boolean shouldShow) {
        TelematicsLogger logger = DefaultTelematicsLoggerFactory.getInstance().getLogger(applicationContext);
        logger.logDebug(TAG, "Loading configuration from storage.");
        TelematicsConfigurationManager configurationManager = TelematicsServiceManager.getConfigurationManager(applicationContext);
        TelematicsConfiguration configuration = configurationManager.getConfiguration();

        // False when nothing is stored (the flag is then not set anywhere) or when storing it fails.
        if (configuration == null) {
            logger.logDebug(TAG, "No configuration found in storage.");
            return false;
        }

        logger.logInfo(TAG, "Setting ShowDvPNotifications:", shouldShow);
        configuration.setShowDvPNotifications(shouldShow);

        try {
            configurationManager.setConfiguration(configuration);
            logger.logInfo(TAG, "Configuration after setting ShowDvPNotifications:", configuration.toString());
        } catch (Exception ex) {
            logger.logError("Error replacing telematics configuration.", ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean toggleVisualNotifications(@NonNull Context hostApplicationContext) {
        // Loaded from storage here so the toggle below works on the current stored value.
        TelematicsConfigurationManager configurationManager = getConfigurationManager(hostApplicationContext);

        // Toggle the configuration inside the configuration manager.
        // This allows us to report the new value back to the client.
        configurationManager.toggleVisualNotificationsConfiguration();

        // The intent carries no value, only the toggle action; the returned value comes from the
        // manager, not the service.
        Intent intent = new Intent(hostApplicationContext, TelematicsService.class);
        intent.setAction("io.telematics.lib.TOGGLE_NOTIFICATIONS_ACTION");
        JobIntentService.enqueueWork(hostApplicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);

        // Read back from the same manager after toggling, so the caller sees the new state before
        // the service has processed the action.
        return configurationManager.getConfiguration().isVisibleNotificationsEnabled();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean isVisualNotificationsEnabled(@NonNull Context hostApplicationContext) {
        TelematicsConfiguration telematicsConfiguration = TelematicsServiceManager.getConfiguration(hostApplicationContext);
        // Requires a stored configuration; without one this throws NullPointerException.
        return telematicsConfiguration.isVisibleNotificationsEnabled();
    }

    /**
     * Request log(s) be uploaded to server.
     *
     * @param hostApplicationContext     Application's context.
     * @param logUploadCompletionHandler Completion handler to execute upon success / failure.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void uploadLogs(@NonNull Context hostApplicationContext, @Nullable TelematicsCompletionHandler<Boolean> logUploadCompletionHandler) {
        // Same single-slot rule: each upload request replaces the previously stored handler, which
        // may be null.
        TelematicsService.logUploadCompletionHandler = logUploadCompletionHandler;
        Intent intent = new Intent(hostApplicationContext, TelematicsService.class);
        intent.setAction("io.telematics.lib.UPLOAD_LOG_ACTION");
        JobIntentService.enqueueWork(hostApplicationContext, TelematicsService.class, TelematicsService.TELEMATICS_JOB_ID, intent);
    }

    /**
     * Asynchronously synchronises the telematics settings with the server. The completion handler executes on
     * the UI thread when it has been completed or fails.
     */
    private static class SettingSynchroniser extends AsyncTask<Void, Void, TelematicsConfiguration> {
        private TelematicsLogger logger;
        private TelematicsCompletionHandler<TelematicsConfiguration> completionHandler;
        private TelematicsConfigurationManager configurationManager;
        private TelematicsCloudProxy cloudProxy;
        private TelematicsJobScheduler jobScheduler;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes fields set in the
         * background visible to onPostExecute.
         */
        private Exception syncException;

        private SettingSynchroniser(TelematicsLogger logger, TelematicsCompletionHandler<TelematicsConfiguration> handler,
                                    TelematicsConfigurationManager configurationManager,
                                    TelematicsCloudProxy cloudProxy,
                                    TelematicsJobScheduler jobScheduler) {
            this.logger = logger;
            this.cloudProxy = cloudProxy;
            this.jobScheduler = jobScheduler;
            this.completionHandler = handler;
            this.configurationManager = configurationManager;
            logger.logInfo(TAG, "Setting Synchroniser instanced.");
        }

        @Override
        protected TelematicsConfiguration doInBackground(Void... params) {
            logger.logInfo(TAG, "Getting settings from server now.");
            // Cleared at the start of each run. On failure the result is null and this is set; on
            // success it stays null.
            syncException = null;
            try {
                return TelematicsSettingsSynchroniserFactory.getInstance().getTelematicsSynchroniserInstance(logger, configurationManager, cloudProxy, jobScheduler).synchronise();
            } catch (Exception ex) {
                logger.logError(TAG, ex, "Got exception while synchronising settings");
                syncException = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TelematicsConfiguration result) {
            if (completionHandler != null) {
                // The handler receives (exception, null) on failure and (null, configuration) on
                // success, on the main thread.
                completionHandler.onComplete(syncException, result);
            } else {
                logger.logWarn(TAG, "Got settings from server but the completion handler is null.");
            }
        }

    }


    // endregion
}

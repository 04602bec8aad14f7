/*
 * Persists a TelematicsConfiguration into the app's default SharedPreferences, one preference per
 * field, and rebuilds it on load. save writes every value through a single editor and applies it
 * once, storing the environment stage as its name and the recording notification settings as Gson
 * JSON. load reads each value through the readStoredValueOrDefault overloads, which fall back to
 * defaults, rebuilds AuthenticationCredentials with its builder, and hands everything to
 * DefaultTelematicsConfiguration.fromStorage. save and load share only the key constants, so a key
 * or its value type must change in both methods at once.
 */
package io.telematics.lib.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.security.AuthenticationCredentials;

import org.jetbrains.annotations.NotNull;

class SharedPreferenceTelematicsConfigurationStore implements TelematicsConfigurationStore {

    /**
     * These strings are the on-disk names of the stored values; renaming one makes load miss
     * values written under the old name and return its default instead.
     */
    private static final String ENV_KEY = "io.telematics.lib.ENV_KEY";
    private static final String ENV_URL_KEY = "io.telematics.lib.ENV_URL_KEY";
    private static final String AUTH_PROVIDER_KEY = "io.telematics.lib.AUTH_PROVIDER_KEY";
    private static final String API_KEY_KEY = "io.telematics.lib.API_KEY_KEY";
    private static final String USER_ID_KEY = "io.telematics.lib.USER_ID_KEY";
    private static final String DEVICE_KEY_KEY = "io.telematics.lib.DEVICE_KEY_KEY";
    private static final String DEVICE_ID_KEY = "io.telematics.lib.DEVICE_ID_KEY";
    private static final String AUTH_TOKEN_KEY = "io.telematics.lib.AUTH_TOKEN_KEY";
    private static final String AUTH_REGISTERED_WITH_SERVER_KEY = "io.telematics.lib.AUTH_REGISTERED_WITH_SERVER_KEY";
    private static final String AUTH_SERVER_ID_KEY = "io.telematics.lib.AUTH_SERVER_ID_KEY";
    private static final String IS_VISIBLE_NOTIFICATIONS_ENABLED_KEY = "io.telematics.lib.IS_VISIBLE_NOTIFICATIONS_ENABLED_KEY";
    private static final String IDENTITY_POOL_KEY = "io.telematics.lib.IDENTITY_POOL_KEY";
    private static final String AWS_ACCOUNT_KEY = "io.telematics.lib.AWS_ACCOUNT_KEY";
    private static final String CLOUD_ENDPOINT_URL_KEY = "io.telematics.lib.CLOUD_ENDPOINT_URL_KEY ";
    private static final String MAX_RECORDING_TIME_KEY = "io.telematics.lib.MAX_RECORDING_TIME_KEY";
    /**
     * Holds the value of getConfigurationRefreshRateInSeconds; load reads it back into
     * configurationRefreshRateInSeconds, defaulting to 86400.
     */
    private static final String CONFIGURATION_EXPIRY_MILLISECONDS_KEY = "io.telematics.lib." +
                                                                        "CONFIGURATION_EXPIRY_MILLISECONDS";
    private static final String INSTALLATION_ID_KEY = "io.telematics.lib.INSTALLATION_ID_KEY";
    private static final String LOG_ARCHIVE_INTERVAL_KEY = "io.telematics.lib.LOG_ARCHIVE_INTERVAL_KEY";
    private static final String LOG_BUCKET_KEY= "io.telematics.lib.LOG_ARCHIVE_UPLOAD_BUCKET";

    private static final String DETECTED_ACTIVITY_CONFIDENCE_KEY = "io.telematics.lib" +
                                                                   ".DETECTED_ACTIVITY_CONFIDENCE_KEY";

    private static final String DETECTED_ACTIVITY_STOPPED_ON_RECORDING_KEY = "io.telematics.lib" +
                                                                   ".DETECTED_ACTIVITY_STOPPED_ON_RECORDING_KEY";
    private static final String METRICS_COMPRESSION_KEY = "io.telematics.lib.METRICS_COMPRESSION_KEY";

    private static final String SHOW_DVP_NOTIFICATIONS_KEY = "io.telematics.lib.SHOW_DVP_NOTIFICATIONS_KEY";

    /**
     * Preference keys for serialized notification configurations, selected by the index constant
     * below; only the recording notification has an entry, at index 0.
     */
    private static final String[] NOTIFICATION_KEYS = new String[] {
            "io.telematics.RECORDING_NOTIFICATION_SHARED_PREFERENCE_KEY"
    };

    private static final int RECORDING_NOTIFICATION_INDEX = 0;

    private static final String TAG = "SharedPrefConfigStore";

    /**
     * Kept for the store's lifetime so each save and load can open the default SharedPreferences
     * afresh; no preferences handle is cached.
     */
    private Context context;

    private TelematicsLogger mLogger;


    /**
     * The logger comes from the shared DefaultTelematicsLoggerFactory for this context.
     */
    SharedPreferenceTelematicsConfigurationStore(@NotNull Context context) {
        mLogger = DefaultTelematicsLoggerFactory.getInstance().getLogger(context);
        this.context = context;
    }

    public void save(TelematicsConfiguration configuration) {
        mLogger.log(TAG, TelematicsAppEventType.Information, "Storing new configuration");
        // Every put goes into this one editor and reaches storage only at apply() below, so an
        // exception from a getter midway leaves the stored configuration unchanged.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // The stage int is stored as its display name and mapped back by stageForName on load. For
        // example, PRODUCTION (3) is stored as "Production" and read back as 3, while an unknown
        // stage is stored as "dev", which stageForName maps to DEVELOPMENT.
        String envName = TelematicsEnvironmentType.environmentNameForStage(configuration.getEnvironmentType());
        // A null provider or API key is stored as an empty string; load treats empty as absent and
        // leaves that builder field unset.
        String providerName = (configuration.getAuthenticationCredentials().getAuthenticationProvider() != null) ?
                configuration.getAuthenticationCredentials().getAuthenticationProvider() : "";

        editor.putString(API_KEY_KEY, (configuration.getAuthenticationCredentials().getApiKey() != null) ?
                configuration.getAuthenticationCredentials().getApiKey() : "");
        editor.putString(ENV_KEY, envName);
        // The other strings are put as they are; Android treats putString with null as removing
        // the key, so load then gets its default, for example "" for the device ID and null for
        // the user ID.
        editor.putString(DEVICE_ID_KEY, configuration.getDeviceId());
        // ENV_URL_KEY and CLOUD_ENDPOINT_URL_KEY both receive getCloudAPIUrl; load reads them back
        // into envURL and cloudEndpointURL.
        editor.putString(ENV_URL_KEY, configuration.getCloudAPIUrl());
        editor.putString(AUTH_PROVIDER_KEY, providerName);
        editor.putString(AWS_ACCOUNT_KEY, configuration.getAWSAccountId());
        editor.putString(LOG_BUCKET_KEY, configuration.getLogUploadBucket());
        editor.putString(CLOUD_ENDPOINT_URL_KEY, configuration.getCloudAPIUrl());
        editor.putLong(LOG_ARCHIVE_INTERVAL_KEY, configuration.getLogArchiveInterval());
        editor.putInt(MAX_RECORDING_TIME_KEY, configuration.getMaximumRecordingSeconds());
        editor.putBoolean(METRICS_COMPRESSION_KEY, configuration.areMetricsToBeCompressed());

        editor.putString(USER_ID_KEY, configuration.getAuthenticationCredentials().getUserId());
        editor.putString(DEVICE_KEY_KEY, configuration.getAuthenticationCredentials().getDeviceKey());
        editor.putString(AUTH_SERVER_ID_KEY, configuration.getAuthenticationCredentials().getTelematicsId());
        editor.putString(IDENTITY_POOL_KEY, configuration.getAuthenticationCredentials().getIdentityPoolId());
        editor.putInt(DETECTED_ACTIVITY_CONFIDENCE_KEY, configuration.getDetectedActivityMinimumConfidence());
        editor.putBoolean(IS_VISIBLE_NOTIFICATIONS_ENABLED_KEY, configuration.isVisibleNotificationsEnabled());
        editor.putString(INSTALLATION_ID_KEY, configuration.getAuthenticationCredentials().getInstallationId());
        editor.putString(AUTH_TOKEN_KEY, configuration.getAuthenticationCredentials().getAuthenticationToken());
        editor.putLong(CONFIGURATION_EXPIRY_MILLISECONDS_KEY,configuration.getConfigurationRefreshRateInSeconds());
        editor.putBoolean(AUTH_REGISTERED_WITH_SERVER_KEY,configuration.getAuthenticationCredentials().isRegisteredWithServer());
        editor.putBoolean(DETECTED_ACTIVITY_STOPPED_ON_RECORDING_KEY,
                configuration.isDetectedActivityTriggerDeactivatedOnRecordStart());
        editor.putBoolean(SHOW_DVP_NOTIFICATIONS_KEY,configuration.getShowDvPNotifications());
        // Only the recording notification configuration is serialized; the DvP configuration is
        // not written, and load always supplies its default.
        Gson gson = new Gson();
        saveNotificationConfiguration(editor, NOTIFICATION_KEYS[RECORDING_NOTIFICATION_INDEX],
                configuration.getRecordingNotificationConfiguration(), gson);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after save already sees the new values.
        editor.apply();
    }

    /**
     * Serializes the configuration with Gson into the caller's editor under key; nothing is stored
     * until that editor is applied. Gson turns a null configuration into the text "null", which
     * readNotificationConfiguration later parses back to null instead of using its default.
     */
    private void saveNotificationConfiguration(SharedPreferences.Editor editor,
                                               String key,
                                               NotificationConfiguration configuration,
                                               Gson gson) {
        String configSerialized = gson.toJson(configuration);
        editor.putString(key, configSerialized);
    }

    /**
     * The four overloads each read one typed value and return defaultValue when the key is missing
     * or the read throws, for example when the key holds a value of another type. label is only the
     * readable name for the log message; key is the preference key.
     */
    private String readStoredValueOrDefault(SharedPreferences sharedPrefs, String label, String key, String defaultValue) {
        // Seeding value with the default lets the catch block fall through to the return with
        // nothing more to assign.
        String value = defaultValue;
        try {
            value = sharedPrefs.getString(key, defaultValue);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error reading %s from shared preferences. Default value will be used", label, e);
        }
        return value;
    }

    private int readStoredValueOrDefault(SharedPreferences sharedPrefs, String label, String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = sharedPrefs.getInt(key, defaultValue);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error reading %s from shared preferences. Default value will be used", label, e);
        }
        return value;
    }

    private long readStoredValueOrDefault(SharedPreferences sharedPrefs, String label, String key, long defaultValue) {
        long value = defaultValue;
        try {
            value = sharedPrefs.getLong(key, defaultValue);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error reading %s from shared preferences. Default value will be used", label, e);
        }
        return value;
    }

    private boolean readStoredValueOrDefault(SharedPreferences sharedPrefs, String label, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = sharedPrefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            mLogger.logError(TAG, "Error reading %s from shared preferences. Default value will be used", label, e);
        }
        return value;
    }

    @Override
    public TelematicsConfiguration load() {

        mLogger.logDebug(TAG, "Reading configuration from shared preferences");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Most string reads default to null, but device ID, device key and AWS account ID default
        // to ""; the builder branches below skip both null and empty through TextUtils.isEmpty.
        String providerName = readStoredValueOrDefault(sharedPrefs,
                "Authentication Provider Name", AUTH_PROVIDER_KEY, null);
        String apiKey = readStoredValueOrDefault(sharedPrefs, "API Key", API_KEY_KEY, null);
        String installationId = readStoredValueOrDefault(sharedPrefs, "Installation ID", INSTALLATION_ID_KEY, null);
        String token = readStoredValueOrDefault(sharedPrefs, "Token", AUTH_TOKEN_KEY, null);
        String serverId = readStoredValueOrDefault(sharedPrefs, "Server ID", AUTH_SERVER_ID_KEY, null);
        boolean isRegisteredWithServer = readStoredValueOrDefault(sharedPrefs, "Is Registered With Server",
                AUTH_REGISTERED_WITH_SERVER_KEY, false);
        String identityPoolId = readStoredValueOrDefault(sharedPrefs, "Identity Pool ID", IDENTITY_POOL_KEY, null);
        String userId = readStoredValueOrDefault(sharedPrefs, "User ID", USER_ID_KEY, null);
        String envName = readStoredValueOrDefault(sharedPrefs, "Environment Type Name", ENV_KEY, null);
        String envURL = readStoredValueOrDefault(sharedPrefs, "Environment URL", ENV_URL_KEY, null);
        String deviceId = readStoredValueOrDefault(sharedPrefs, "Device ID", DEVICE_ID_KEY, "");
        String deviceKey = readStoredValueOrDefault(sharedPrefs, "Device Key",DEVICE_KEY_KEY, "");
        String awsAccountId = readStoredValueOrDefault(sharedPrefs, "AWS Account Id", AWS_ACCOUNT_KEY, "");
        // Read directly rather than through readStoredValueOrDefault, so an exception from
        // getString here is not caught and reaches load's caller; a missing key yields "". The log
        // bucket read below works the same way.
        String cloudEndpointURL = sharedPrefs.getString(CLOUD_ENDPOINT_URL_KEY, "");
        int maxRecordingTime = readStoredValueOrDefault(sharedPrefs, "Maximum Recording Time", MAX_RECORDING_TIME_KEY,
                TelematicsSettings.DEFAULT_MAXIMUM_RECORDING_TIME_SECONDS);
        int activityConfidence = readStoredValueOrDefault(sharedPrefs, "Detected Activity Minimum Confidence",
                DETECTED_ACTIVITY_CONFIDENCE_KEY, TelematicsSettings.DEFAULT_DETECTED_ACTIVITY_MINIMUM_CONFIDENCE);
        // With nothing stored, the refresh rate is 86400 seconds, one day; the log archive
        // interval below also defaults to 86400.
        long configurationRefreshRateInSeconds = readStoredValueOrDefault(sharedPrefs, "Configuration Refresh Interval",
                CONFIGURATION_EXPIRY_MILLISECONDS_KEY, 86400L);
        boolean isVisibleNotificationsEnabled = readStoredValueOrDefault(sharedPrefs, "Is Visible Notification Desired",
                IS_VISIBLE_NOTIFICATIONS_ENABLED_KEY, false);
        boolean isDetectedActivityStoppedOnRecording = readStoredValueOrDefault(sharedPrefs, "Is Detected Activity Stopped On Recording",
                DETECTED_ACTIVITY_STOPPED_ON_RECORDING_KEY, false);
        long logArchiveInterval = readStoredValueOrDefault(sharedPrefs, "Log Archive Interval", LOG_ARCHIVE_INTERVAL_KEY,
                86400L);
        String logBucket = sharedPrefs.getString(LOG_BUCKET_KEY, "youi-telematics-client-logs");
        // Compression defaults to true when absent, unlike the other flags read here, which
        // default to false.
        boolean areMetricsToBeCompressed = readStoredValueOrDefault(sharedPrefs, "Are metrics to be compressed",
                METRICS_COMPRESSION_KEY, true);

        boolean showDvPNotifications = readStoredValueOrDefault(sharedPrefs, "Show DvP notifications",
                SHOW_DVP_NOTIFICATIONS_KEY, false);


        Gson gson = new Gson();
        // Both defaults are fetched on every load; the DvP one goes straight to fromStorage
        // because save never writes it.
        NotificationConfiguration defaultRecordingNotificationConfiguration =
                DefaultTelematicsConfiguration.getDefaultRecordingNotificationConfiguration();
        NotificationConfiguration defaultDvPRecordingNotificationConfiguration =
                DefaultTelematicsConfiguration.getDefaultDvPRecordingNotificationConfiguration();
        NotificationConfiguration recordingNotificationConfiguration = readNotificationConfiguration(
                sharedPrefs, gson, NOTIFICATION_KEYS[RECORDING_NOTIFICATION_INDEX],
                "Recodring Notification", defaultRecordingNotificationConfiguration);

        // installationId and deviceKey go to the builder constructor even when missing, as null
        // and "" respectively. The optional fields are set only when non-empty, so the "" that
        // save writes for a null provider or API key leaves them unset.
        AuthenticationCredentials.AuthenticationCredentialsBuilder credentialsBuilder = new AuthenticationCredentials.
                AuthenticationCredentialsBuilder(installationId, deviceKey);

        if (!TextUtils.isEmpty(providerName)) {
            credentialsBuilder.setAuthenticationProvider(providerName);
        }

        if (!TextUtils.isEmpty(apiKey)) {
            credentialsBuilder.setApiKey(apiKey);
        }

        if (!TextUtils.isEmpty(token)) {
            credentialsBuilder.setAuthenticationToken(token);
        }

        if (!TextUtils.isEmpty(userId)) {
            credentialsBuilder.setUserId(userId);
        }

        if (!TextUtils.isEmpty(identityPoolId)) {
            credentialsBuilder.setIdentityPoolId(identityPoolId);
        }

        if (!TextUtils.isEmpty(serverId)) {
            credentialsBuilder.setTelematicsId(serverId);
        }

        mLogger.logDebug(TAG, "Instancing Telematics Authentication Credentials from what was read from storage");
        // The registered flag is always set, and is false when nothing was stored.
        AuthenticationCredentials authenticationCredentials = credentialsBuilder.
                setRegisteredWithServer(isRegisteredWithServer).build();

        mLogger.logDebug(TAG, "Instancing Telematics Configuration from what was read from storage");
        // fromStorage takes its values by position, so this argument order must match its
        // parameter list; here the stored environment name is turned back into the stage int.
        return DefaultTelematicsConfiguration.fromStorage(authenticationCredentials,
                TelematicsEnvironmentType.stageForName(envName), deviceId,
                cloudEndpointURL,
                awsAccountId, envURL, isVisibleNotificationsEnabled,
                maxRecordingTime, configurationRefreshRateInSeconds, logArchiveInterval,logBucket, activityConfidence,
                isDetectedActivityStoppedOnRecording, areMetricsToBeCompressed, recordingNotificationConfiguration,
                defaultDvPRecordingNotificationConfiguration, showDvPNotifications);
    }


    /**
     * Builds a log label from notificationType, reads the JSON string with "" as the fallback and
     * parses it with Gson; a missing, unreadable or empty value returns
     * defaultNotificationConfiguration.
     */
    private NotificationConfiguration readNotificationConfiguration(SharedPreferences preferences,
                                                                    Gson gson,
                                                                    String key,
                                                                    String notificationType,
                                                                    NotificationConfiguration defaultNotificationConfiguration) {
        String notificationConfigFieldName = notificationType + "Notification Configuration";
        mLogger.logDebug(TAG, "Reading " + notificationConfigFieldName);
        NotificationConfiguration result = defaultNotificationConfiguration;
        String notificationConfigJson = readStoredValueOrDefault(preferences, notificationConfigFieldName, key,"");
        if (notificationConfigJson != null && !notificationConfigJson.isEmpty()) {
            // fromJson is outside any try, so malformed JSON throws from here out through load;
            // the text "null" parses to null and replaces the default.
            result = gson.fromJson(notificationConfigJson, NotificationConfiguration.class);
        }
        return result;
    }
}

/*
 * Holds the library's runtime settings behind the TelematicsConfiguration interface: cloud
 * endpoints, device and account identifiers, recording limits, log upload timing, notification
 * setup and credentials. Instances come only from two package-level factories. fromStorage
 * rebuilds one from previously persisted values, and fromLoginResponse builds one from a login
 * response using defaults, then hands it with the response's settings object to
 * TelematicsSettingReader. The private constructor fills gaps: a null or empty bucket name and
 * null notification configurations get defaults, and the heartbeat rate always starts at its
 * default. Most members are plain getters, but the device ID and the DvP flag also have setters,
 * so instances stay mutable after creation.
 */
package io.telematics.lib.configuration;

import io.telematics.lib.BuildConfig;
import io.telematics.lib.security.AuthenticationCredentials;

import java.io.Serializable;
import java.util.Locale;

/**
 * No field is transient, so serialising an instance also serialises its AuthenticationCredentials
 * and both NotificationConfiguration objects; those types must be serialisable, or writing fails
 * with NotSerializableException.
 */
public class DefaultTelematicsConfiguration
        implements TelematicsConfiguration, Serializable {

    /**
     * The fields are not final; setDeviceId and setShowDvPNotifications change deviceId and
     * showDvPNotifications after construction, and fromLoginResponse starts deviceId as an empty
     * string.
     */
    private String deviceId;
    private String awsAccountId;
    private String cloudApiUrl;
    private String cloudUrlBase;
    private String logUploadBucket;

    /**
     * For a login-built configuration this comes from the response's stage code via
     * TelematicsEnvironmentType.stageForCode. It is stored as a plain int and printed with %d in
     * toString.
     */
    private int environment;

    // Minimum confidence required to start recording based on detected activity
    private int detectedActivityMinimumConfidence;

    /**
     * A login-built configuration starts with
     * TelematicsSettings.DEFAULT_CONFIGURATION_REFRESH_RATE_SECONDS.
     */
    private long configurationRefreshRateInSeconds;

    // The frequency at which log files are uploaded to the cloud
    private long logArchiveInterval;

    // Whether visible notifications are enabled
    private boolean visibleNotificationsEnabled;

    // Will the Detected Activity Trigger be deactivated when recording has started
    private boolean isDetectedActivityTriggerDeactivatedOnRecordStart;

    // The frequency at which a heartbeat is logged
    private long heartbeatLogRateInSeconds;

    // Gets the maximum number of seconds recording will run for
    private int maximumRecordingSeconds;

    // The user authentication credentials
    private AuthenticationCredentials authenticationCredentials;

    // Will metric data be compressed
    private boolean compressMetrics;

    // Configuration for the notification displayed when recording
    private NotificationConfiguration recordingNotificationConfiguration;

    /**
     * The constructor replaces a null argument with
     * getDefaultDvPRecordingNotificationConfiguration(), and no setter exists, so a null passed in
     * never stays null.
     */
    private NotificationConfiguration dvpNotificationConfiguration;

    /**
     * This is false for login-built configurations and can change later through
     * setShowDvPNotifications.
     */
    private boolean showDvPNotifications;

    private DefaultTelematicsConfiguration(final AuthenticationCredentials authenticationCredentials,
                                          final int environment,
                                          final String deviceId,
                                          final String cloudApiUrl,
                                          final String awsAccountId,
                                          final String cloudUrlBase,
                                          final boolean visibleNotificationsEnabled,
                                          final int maximumRecordingSeconds,
                                          final long configurationRefreshRateInSeconds,
                                          final long logArchiveInterval,
                                          final String logUploadBucket,
                                          final int detectedActivityMinimumConfidence,
                                          final boolean isDetectedActivityTriggerDeactivatedOnRecordStart,
                                          final boolean compressMetrics,
                                          final NotificationConfiguration recordingNotificationConfiguration,
                                          final NotificationConfiguration dvpNotificationConfiguration,
                                          final boolean showDvpNotifications) {
        // Set private fields
        this.authenticationCredentials = authenticationCredentials;
        this.environment = environment;
        this.cloudApiUrl = cloudApiUrl;
        this.awsAccountId = awsAccountId;
        this.cloudUrlBase = cloudUrlBase;
        this.deviceId = deviceId;

        this.visibleNotificationsEnabled = visibleNotificationsEnabled;
        this.maximumRecordingSeconds = maximumRecordingSeconds;
        this.configurationRefreshRateInSeconds = configurationRefreshRateInSeconds;
        this.logArchiveInterval = logArchiveInterval;
        // Null and empty input both fall back to the same non-empty default name that
        // fromLoginResponse passes, so getLogUploadBucket never returns null or an empty string.
        this.logUploadBucket =
                logUploadBucket == null || logUploadBucket.isEmpty() ?
                        "youi-telematics-client-logs" :
                        logUploadBucket;
        // Login-built configurations use
        // TelematicsSettings.DEFAULT_DETECTED_ACTIVITY_MINIMUM_CONFIDENCE here.
        this.detectedActivityMinimumConfidence = detectedActivityMinimumConfidence;
        this.isDetectedActivityTriggerDeactivatedOnRecordStart =
                isDetectedActivityTriggerDeactivatedOnRecordStart;
        this.compressMetrics = compressMetrics;

        // fromStorage passes its argument straight through, so a null stored value is replaced
        // here by the default recording notification.
        if (recordingNotificationConfiguration == null){
            this.recordingNotificationConfiguration = getDefaultRecordingNotificationConfiguration();
        } else {
            this.recordingNotificationConfiguration = recordingNotificationConfiguration;
        }

        // The heartbeat rate is not a constructor parameter: every instance starts with the
        // default rate, and this class has no other writer for the field, so fromStorage cannot
        // restore a different value.
        this.heartbeatLogRateInSeconds = TelematicsSettings.DEFAULT_HEARTBEAT_LOG_RATE_SECONDS;

        if (dvpNotificationConfiguration == null){
            this.dvpNotificationConfiguration = getDefaultDvPRecordingNotificationConfiguration();
        } else {
            this.dvpNotificationConfiguration = dvpNotificationConfiguration;
        }

        this.showDvPNotifications = showDvpNotifications;

    }

    /**
     * Generate a configuration from persisted settings.
     *
     * @param authenticationCredentials Authentication credentials
     * @param environment Environment type
     * @param deviceId Device identifier
     * @param cloudApiUrl Url of API
     * @param awsAccountId AWS account identifier
     * @param cloudUrlBase Base cloud url
     * @param visibleNotificationsEnabled Visible notifications
     * @param maximumRecordingSeconds The maximum duration of a journey
     * @param configurationRefreshRateInSeconds The frequency with which configuration payload is pulled down
     * @param logArchiveInterval The frequency with which log files are uploaded
     * @param logUploadBucket Which bucket log files are uploaded under
     * @param detectedActivityMinimumConfidence Minimum activity confidence required to start recording
     * @param isDetectedActivityTriggerDeactivatedOnRecordStart Should the detected activity trigger be deactivated when recording starts
     * @param compressMetrics Whether metrics are compressed
     * @param recordingNotificationConfiguration Recording notification configuration, default used when null
     * @param dvpNotificationConfiguration DvP notification configuration, default used when null
     * @param showDvpNotifications Whether DvP notifications are shown
     * @return TelematicsConfiguration
     */
    static DefaultTelematicsConfiguration fromStorage(
            final AuthenticationCredentials authenticationCredentials,
            final int environment,
            final String deviceId,
            final String cloudApiUrl,
            final String awsAccountId,
            final String cloudUrlBase,
            final boolean visibleNotificationsEnabled,
            final int maximumRecordingSeconds,
            final long configurationRefreshRateInSeconds,
            final long logArchiveInterval,
            final String logUploadBucket,
            final int detectedActivityMinimumConfidence,
            final boolean isDetectedActivityTriggerDeactivatedOnRecordStart,
            final boolean compressMetrics,
            final NotificationConfiguration recordingNotificationConfiguration,
            final NotificationConfiguration dvpNotificationConfiguration,
            final boolean showDvpNotifications) {
        // Every argument passes through unchanged and in the constructor's order; the
        // constructor's null and empty fallbacks are the only adjustments.
        return new DefaultTelematicsConfiguration(authenticationCredentials,
                environment,
                deviceId,
                cloudApiUrl,
                awsAccountId,
                cloudUrlBase,
                visibleNotificationsEnabled,
                maximumRecordingSeconds,
                configurationRefreshRateInSeconds,
                logArchiveInterval,
                logUploadBucket,
                detectedActivityMinimumConfidence,
                isDetectedActivityTriggerDeactivatedOnRecordStart,
                compressMetrics,
                recordingNotificationConfiguration,
                dvpNotificationConfiguration,
                showDvpNotifications);
    }

    /**
     * Generate a configuration from a login response, applying any settings it carries.
     *
     * @param response Login response object
     * @return TelematicsConfiguration
     */
    static DefaultTelematicsConfiguration fromLoginResponse(final TelematicsLoginResponse response)
            throws Exception {
        // Build credentials
        final AuthenticationCredentials credentials =
                new AuthenticationCredentials.AuthenticationCredentialsBuilder(null, null)
                        .setAuthenticationToken(response.getToken())
                        .setUserId(response.getUserId())
                        .setIdentityPoolId(response.getIdentityPoolId())
                        .setTelematicsId(response.getIdentityId())
                        .build();

        // In the constructor call below, the response endpoint serves as both the cloud API URL
        // and the URL base. The device ID starts empty, visible and DvP notifications are off,
        // metrics compression is on, and every limit comes from the TelematicsSettings defaults.
        NotificationConfiguration recordingNotificationConfiguration = getDefaultRecordingNotificationConfiguration();
        NotificationConfiguration dvpNotificationConfiguration = getDefaultDvPRecordingNotificationConfiguration();
        // Create configuration using defaults
        final DefaultTelematicsConfiguration configuration =
                new DefaultTelematicsConfiguration(
                        credentials,
                        TelematicsEnvironmentType.stageForCode(response.getStage()),
                        "",
                        response.getEndpoint(),
                        response.getAccountId(),
                        response.getEndpoint(),
                        false,
                        TelematicsSettings.DEFAULT_MAXIMUM_RECORDING_TIME_SECONDS,
                        TelematicsSettings.DEFAULT_CONFIGURATION_REFRESH_RATE_SECONDS,
                        TelematicsSettings.DEFAULT_LOG_ARCHIVE_INTERVAL_SECONDS,
                        "youi-telematics-client-logs",
                        TelematicsSettings.DEFAULT_DETECTED_ACTIVITY_MINIMUM_CONFIDENCE,
                        false,
                        true,
                        recordingNotificationConfiguration,
                        dvpNotificationConfiguration,
                        false);

        // Settings are optional: when they are null, the configuration is returned exactly as
        // built above, and otherwise TelematicsSettingReader receives the already-built instance.
        Object settings = response.getSettings();

        if (settings != null){
            try {
                TelematicsSettingReader.updateConfigurationWithSettingsFromObject(configuration, settings);
            } catch (Exception e) {
                // A failure while applying settings is rethrown wrapped, with the original
                // exception as its cause. The configuration is not returned in that case, so
                // callers never receive the instance that was being updated.
                throw new Exception("Error updating configuration from settings. Configuration settings set to defaults", e);
            }
        }

        return configuration;
    }

    /**
     * Each call builds a new object. The ID comes from BuildConfig, and this default shares its
     * notification channel ID with the DvP default.
     */
    static NotificationConfiguration getDefaultRecordingNotificationConfiguration(){
        return new NotificationConfiguration.Builder()
                .setId(BuildConfig.DEFAULT_RECORDING_NOTIFICATION_ID)
                .setNotificationChannelId("io.telematics.JourneyRecording")
                .setTitleText("Telematics")
                .setContentText("Monitoring for potential trip.")
                .setTickerText("Recording a journey.")
                .setHighPriority(false)
                .build();
    }

    /**
     * This uses the same channel ID, ticker text and priority as the recording default; only the
     * ID, title and content text differ.
     */
    static NotificationConfiguration getDefaultDvPRecordingNotificationConfiguration(){
        return new NotificationConfiguration.Builder()
                .setId(BuildConfig.DEFAULT_DVP_RECORDING_NOTIFICATION_ID)
                .setNotificationChannelId("io.telematics.JourneyRecording")
                .setTitleText("Acme Cover")
                .setContentText("Are you a passenger on this trip?")
                .setTickerText("Recording a journey.")
                .setHighPriority(false)
                .build();
    }

    // region [ Public Interface Methods ]

    @Override
    public AuthenticationCredentials getAuthenticationCredentials() {
        return this.authenticationCredentials;
    }

    @Override
    public int getEnvironmentType() {
        return this.environment;
    }

    /**
     *
     * @return DeviceId
     */
    @Override
    public String  getDeviceId() {
        return this.deviceId;
    }

    /**
     * The value is stored exactly as given, including null or an empty string.
     */
    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public boolean getShowDvPNotifications() {
        return this.showDvPNotifications;
    }

    @Override
    public void setShowDvPNotifications(boolean showDvPNotifications) {
        this.showDvPNotifications = showDvPNotifications;
    }

    @Override
    public String getCloudAPIUrl() {
        return this.cloudApiUrl;
    }

    @Override
    public String getAWSAccountId() {
        return this.awsAccountId;
    }

    @Override
    public String getCloudURLBase() {
        return this.cloudUrlBase;
    }

    @Override
    public int getMaximumRecordingSeconds() {
        return this.maximumRecordingSeconds;
    }

    @Override
    public long getConfigurationRefreshRateInSeconds(){
        return this.configurationRefreshRateInSeconds;
    }

    @Override
    public long getHeartbeatLogRateInSeconds(){
        // This always returns the TelematicsSettings default, because the constructor is the only
        // place the field is assigned.
        return this.heartbeatLogRateInSeconds;
    }

    @Override
    public boolean isVisibleNotificationsEnabled(){
        return this.visibleNotificationsEnabled;
    }


    @Override
    public long getLogArchiveInterval() {
        return this.logArchiveInterval;
    }

    @Override
    public String getLogUploadBucket() {
        return this.logUploadBucket;
    }

    @Override
    public int getDetectedActivityMinimumConfidence(){
        return this.detectedActivityMinimumConfidence;
    }

    @Override
    public boolean isDetectedActivityTriggerDeactivatedOnRecordStart(){
        return this.isDetectedActivityTriggerDeactivatedOnRecordStart;
    }

    @Override
    public NotificationConfiguration getRecordingNotificationConfiguration() {
        return this.recordingNotificationConfiguration;
    }

    @Override
    public NotificationConfiguration getDvPRecordingNotificationConfiguration() {
        return this.dvpNotificationConfiguration;
    }

    /**
     * Login-built configurations start with compression on.
     */
    @Override
    public boolean areMetricsToBeCompressed(){
        return this.compressMetrics;
    }

    // endregion

    private final static String toStringTemplate =
            "Environment ID = [%d], Device ID = [%s], Cloud API URL = [%s], AWS ACCOUNT ID = [%s], " +
            " Cloud URL Base = [%s], isVisibleNotificationsEnabled = [%b], " +
                    "MaximumRecordingSeconds = [%d], ConfigurationRefreshRateInSeconds = [%d], LogArchiveInterval = [%d], " +
                    "Log Archive Bucket = [%s], " +
                    "Authentication Credentials = [%s], " +
                    "Detected Activity Minimum Confidence = [%d], " +
                    "Is Detected Activity Trigger Deactivated On Record = [%b], " +
                    "Metrics Compression = [%b], " +
                    "Recording Notification = [%s], " +
                    "Show DvP notifications = [%b]";

    /**
     * A summarised description of the configuration instance.
     *
     * @return String representation of instance.
     */
    @Override
    public String toString(){
        // Locale.UK keeps the output from varying with the device locale. The argument order must
        // match the sixteen placeholders in toStringTemplate; for example, the fourth %s takes
        // cloudUrlBase, and the long fields fill %d. Absent credentials print as the text null.
        return String.format(Locale.UK,
                toStringTemplate,
                this.environment,
                this.deviceId,
                this.cloudApiUrl,
                this.awsAccountId,
                this.cloudUrlBase,
                this.visibleNotificationsEnabled,
                this.maximumRecordingSeconds,
                this.configurationRefreshRateInSeconds,
                this.logArchiveInterval,
                this.logUploadBucket,
                this.authenticationCredentials == null ? "null" : this.authenticationCredentials.toString(),
                this.detectedActivityMinimumConfidence,
                this.isDetectedActivityTriggerDeactivatedOnRecordStart,
                compressMetrics,
                recordingNotificationConfiguration,
                showDvPNotifications);
    }
}

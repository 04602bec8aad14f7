package io.telematics.lib.configuration;

import io.telematics.lib.security.AuthenticationCredentials;

/**
 * Read view of the SDK settings; through this interface only deviceId and the DvP notification
 * flag can be changed. SharedPreferenceTelematicsConfigurationStore saves and restores the values
 * one key at a time, so a getter added here is lost across restarts unless a key for it is added
 * there as well. getCloudURLBase, getDvPRecordingNotificationConfiguration and
 * getHeartbeatLogRateInSeconds are not among the values that store writes. The environment type is
 * persisted as its display name and restored through stageForName, so only 1, 2 and 3 survive a
 * round trip unchanged.
 */
public interface TelematicsConfiguration {

    /**
     * Returns the currently authenticated deviceId or null if not yet authenticated
     * @return The deviceId received from successful authentication; null otherwise
     */
    String getDeviceId();

    /**
     * Returns an instance of the AuthenticationCredentials class, used to re-authenticate the current device.
     * @return The instance of AuthenticationCredentials instantiated with this device's values.
     */
    AuthenticationCredentials getAuthenticationCredentials();

    /**
     * Returns the int matching the type of environment selected during SDK initialization from the provided
     * constants.
     * @return One of TelematicsEnvironmentType.DEVELOPMENT, TelematicsEnvironmentType.EVALUATION or
     * TelematicsEnvironmentType.PRODUCTION
     */
    int getEnvironmentType();

    /**
     * Returns the base URL where the environment is assumed to reside
     * @return The environment base URL in String format
     */
    String getCloudURLBase();

    /**
     * Returns the AWS account id associated to the current device
     * @return The AWS account Id as a String
     */
    String getAWSAccountId();

    /**
     * Returns the base URL where the API for the current environment type can be reached
     * @return The API URL base in String format
     */
    String getCloudAPIUrl();

    /**
     * Returns the maximum time a recording is allowed to take.
     * @return The recording time expressed in seconds as an integer
     */
    int getMaximumRecordingSeconds();

    /**
     * Returns whether or not the detected activity trigger should be disabled when a recording is started
     * @return A boolean value of true or false
     */
    boolean isDetectedActivityTriggerDeactivatedOnRecordStart();

    /**
     * Returns the threshold to be applied to detected activities for recording triggers.
     * @return The confidence threshold as an integer
     */
    int getDetectedActivityMinimumConfidence();

    /**
     * Returns the desired time between configuration refreshes expressed in seconds.
     * @return The refresh rate in seconds
     */
    long getConfigurationRefreshRateInSeconds();

    /**
     * Returns whether or not the notifications displayed as part of the foreground service must be
     * shown
     * @return A boolean true or false
     */
    boolean isVisibleNotificationsEnabled();

    /**
     * Returns the S3 bucket where debug logs will be uploaded
     * @return The S3 bucket name in String format
     */
    String getLogUploadBucket();

    /**
     * Returns the desired time interval between log archive operations.
     * @return The time interval
     */
    long getLogArchiveInterval();

    /**
     * Updates the device Id used by the SDK to make API calls for the device
     * @param deviceId The string containing the newly assigned deviceId.
     */
    void setDeviceId(String deviceId);

    /**
     * Returns the NotificationConfiguration associated to the standard (not DvP) recording notification
     * @return The notification configuration instance
     */
    NotificationConfiguration getRecordingNotificationConfiguration();

    /**
     * Returns the NotificationConfiguration associated to the DvP recording notification
     * @return The notification configuration instance
     */
    NotificationConfiguration getDvPRecordingNotificationConfiguration();

    /**
     * Returns whether DvP notifications are to be shown
     * @return True if DvP notifications are to be shown
     */
    boolean getShowDvPNotifications();

    /**
     * sets if DvP notifications must be shown or not
     * @param show True to show DvP notifications
     */
    void setShowDvPNotifications(boolean show);

    /**
     * Return true if the driving profile algorithm has been requested to
     * compress its output metrics
     * @return Boolean flag to tell us if the metrics will be compressed in output
     */
    boolean areMetricsToBeCompressed();

    /**
     * Returns the desired time between heartbeat logs expressed in seconds.
     * @return The rate in seconds
     */
    long getHeartbeatLogRateInSeconds();
}

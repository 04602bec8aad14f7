/*
 * Keeps the current telematics configuration in memory and mirrors every change into a
 * TelematicsConfigurationStore. Most mutating methods rebuild a whole new configuration through
 * DefaultTelematicsConfiguration.fromStorage, copying every field from the current one and
 * changing only the aspect they handle (registered flag, visible notifications, recording
 * notification or merged settings), then save it and swap the cached reference. setConfiguration
 * reloads from storage and then either merges the incoming configuration into the stored one or
 * replaces it outright with a freshly generated installation id and device key. Several methods
 * read the cached configuration without a null check, so a configuration must have been loaded or
 * set before they are called.
 */
package io.telematics.lib.configuration;

import android.os.Build;
import android.text.TextUtils;

import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.security.AuthenticationCredentials;
import io.telematics.lib.security.TelematicsEncryption;
import io.telematics.lib.security.TelematicsEncryptionHelper;
import io.telematics.telematicsClient.model.Settings;

import java.security.InvalidParameterException;
import java.util.UUID;

/**
 * Default Implementation of the Configuration Manager
 */
public class DefaultTelematicsConfigurationManager implements TelematicsConfigurationManager {

    /**
     * Log tag passed to every logger call made by this class.
     */
    private static final String TAG = "ConfigManager";

    /**
     * Cached configuration returned by getConfiguration; null when the store had nothing to load.
     * Methods that save a rebuilt configuration also reassign this field, so it tracks the last
     * value written or loaded.
     */
    private TelematicsConfiguration telematicsConfiguration;
    private TelematicsLogger logger;
    private TelematicsConfigurationStore telematicsConfigurationStore;

    /**
     * Loads straight from the store without the device id repair that loadConfiguration performs,
     * so a stored "UNKNOWN" or empty device id stays in the cache until loadConfiguration runs.
     */
    DefaultTelematicsConfigurationManager(TelematicsLogger logger, TelematicsConfigurationStore telematicsConfigurationStore) {
        this.logger = logger;
        logger.logDebug(TAG, "Loading configuration from storage.");
        this.telematicsConfigurationStore = telematicsConfigurationStore;
        telematicsConfiguration = telematicsConfigurationStore.load();
    }

    /**
     * Returns the cached value without rereading the store, so changes written to the store by
     * other instances are not seen until loadConfiguration is called.
     */
    @Override
    public TelematicsConfiguration getConfiguration() {
        return telematicsConfiguration;
    }

    @Override
    public TelematicsConfiguration loadConfiguration() {
        // Rereads the store and replaces the cache, then repairs a missing device id. If the
        // loaded device id is null, empty or "UNKNOWN" in any letter case (for example "unknown"),
        // a random UUID is assigned and the configuration is pushed through updateConfiguration so
        // that the new id is saved.
        logger.logDebug(TAG, "Loading configuration from storage.");
        telematicsConfiguration = telematicsConfigurationStore.load();
        // Additional Configuration Check
        if (telematicsConfiguration == null) {
            logger.logDebug(TAG, "No configuration found in storage.");
            return null;
        } else if (isUnknownOrEmptyBuildSerial(telematicsConfiguration.getDeviceId())) {
            // The loaded object is changed in place, so the cache already holds the new id before
            // anything is saved.
            telematicsConfiguration.setDeviceId(UUID.randomUUID().toString());
            try {
                // The same object is passed as both the cached original and the incoming
                // configuration, so the merge keeps its own values while also supplying a default
                // recording notification when none is set and saving the result.
                updateConfiguration(telematicsConfiguration);
            } catch (Exception e) {
                // Errors are logged and swallowed; if updateConfiguration fails before it
                // reassigns the cache, the returned configuration carries the generated id in
                // memory only, and the next load generates a different one.
                logger.logError("Error replacing telematics configuration.", e.getMessage(), e);
            }
        }
        return telematicsConfiguration;
    }

    /**
     * Rebuilds the credentials with the registered flag set to true, keeping the installation id,
     * device key and every other credential and configuration field. The cached configuration is
     * dereferenced directly, so it must be non-null.
     */
    @Override
    public void noteIsRegistered() {
        logger.logInfo(TAG, "Updating configuration with registered flag.");
        TelematicsConfiguration originalConfiguration = telematicsConfiguration;
        AuthenticationCredentials originalAuthenticationCredentials = originalConfiguration.getAuthenticationCredentials();
        // Empty strings are used as installation id and device key only when the configuration has
        // no credentials at all.
        String originalDeviceKey = "";
        String originalInstallationId = "";
        if (originalConfiguration.getAuthenticationCredentials() != null) {
            originalDeviceKey = originalConfiguration.getAuthenticationCredentials().getDeviceKey();
            originalInstallationId = originalConfiguration.getAuthenticationCredentials().getInstallationId();

        } else {
            logger.logWarn(TAG, "Noting registration but Authentication Credentials are null");
            // Placeholder credentials give the builder chain below an object to read; every field
            // except the two empty ids comes from the builder's own defaults.
            originalAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(originalInstallationId, originalDeviceKey).build();
        }

        AuthenticationCredentials newAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(originalInstallationId, originalDeviceKey)
                .setApiKey(originalAuthenticationCredentials.getApiKey())
                .setAuthenticationProvider(originalAuthenticationCredentials.getAuthenticationProvider())
                .setAuthenticationToken(originalAuthenticationCredentials.getAuthenticationToken())
                .setRegisteredWithServer(true)
                .setIdentityPoolId(originalAuthenticationCredentials.getIdentityPoolId())
                .setTelematicsId(originalAuthenticationCredentials.getTelematicsId())
                .setUserId(originalAuthenticationCredentials.getUserId())
                .build();
        // A new configuration object is built rather than changing the cached one, with all
        // non-credential fields copied unchanged.
        TelematicsConfiguration newConfiguration = DefaultTelematicsConfiguration.fromStorage(
                newAuthenticationCredentials,
                originalConfiguration.getEnvironmentType(),
                originalConfiguration.getDeviceId(),
                originalConfiguration.getCloudAPIUrl(),
                originalConfiguration.getAWSAccountId(),
                originalConfiguration.getCloudURLBase(),
                originalConfiguration.isVisibleNotificationsEnabled(),
                originalConfiguration.getMaximumRecordingSeconds(),
                originalConfiguration.getConfigurationRefreshRateInSeconds(),
                originalConfiguration.getLogArchiveInterval(),
                originalConfiguration.getLogUploadBucket(),
                originalConfiguration.getDetectedActivityMinimumConfidence(),
                originalConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                originalConfiguration.areMetricsToBeCompressed(),
                originalConfiguration.getRecordingNotificationConfiguration(),
                originalConfiguration.getDvPRecordingNotificationConfiguration(),
                originalConfiguration.getShowDvPNotifications()
        );
        // Saving before reassigning the cache means that if save throws, the cache still holds the
        // previous configuration.
        telematicsConfigurationStore.save(newConfiguration);
        telematicsConfiguration = newConfiguration;
    }

    /**
     * Same rebuild as noteIsRegistered, except that the registered flag is set to false; the same
     * non-null cache precondition applies.
     */
    @Override
    public void noteDeregistered() {
        logger.logWarn(TAG, "Updating configuration with deregistered flag.");
        // Noting (de)registration is just updating the registered flag on the authentication credentials
        TelematicsConfiguration originalConfiguration = telematicsConfiguration;
        AuthenticationCredentials originalAuthenticationCredentials = originalConfiguration.getAuthenticationCredentials();
        String originalDeviceKey = "";
        String originalInstallationId = "";
        if (originalConfiguration.getAuthenticationCredentials() != null) {
            originalDeviceKey = originalConfiguration.getAuthenticationCredentials().getDeviceKey();
            originalInstallationId = originalConfiguration.getAuthenticationCredentials().getInstallationId();

        } else {
            // As in noteIsRegistered, missing credentials become a pair of empty ids with builder
            // defaults for the rest.
            logger.logWarn(TAG, "Noting deregistration but Authentication Credentials are null");
            originalAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(originalInstallationId, originalDeviceKey).build();
        }
        AuthenticationCredentials newAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(originalInstallationId, originalDeviceKey)
                .setApiKey(originalAuthenticationCredentials.getApiKey())
                .setAuthenticationProvider(originalAuthenticationCredentials.getAuthenticationProvider())
                .setAuthenticationToken(originalAuthenticationCredentials.getAuthenticationToken())
                .setRegisteredWithServer(false)
                .setIdentityPoolId(originalAuthenticationCredentials.getIdentityPoolId())
                .setTelematicsId(originalAuthenticationCredentials.getTelematicsId())
                .setUserId(originalAuthenticationCredentials.getUserId())
                .build();
        // All non-credential fields are copied unchanged into the new configuration.
        TelematicsConfiguration newConfiguration = DefaultTelematicsConfiguration.fromStorage(
                newAuthenticationCredentials,
                originalConfiguration.getEnvironmentType(),
                originalConfiguration.getDeviceId(),
                originalConfiguration.getCloudAPIUrl(),
                originalConfiguration.getAWSAccountId(),
                originalConfiguration.getCloudURLBase(),
                originalConfiguration.isVisibleNotificationsEnabled(),
                originalConfiguration.getMaximumRecordingSeconds(),
                originalConfiguration.getConfigurationRefreshRateInSeconds(),
                originalConfiguration.getLogArchiveInterval(),
                originalConfiguration.getLogUploadBucket(),
                originalConfiguration.getDetectedActivityMinimumConfidence(),
                originalConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                originalConfiguration.areMetricsToBeCompressed(),
                originalConfiguration.getRecordingNotificationConfiguration(),
                originalConfiguration.getDvPRecordingNotificationConfiguration(),
                originalConfiguration.getShowDvPNotifications()
        );
        // Save precedes the cache swap, so a failing save leaves the previous configuration
        // cached.
        telematicsConfigurationStore.save(newConfiguration);
        telematicsConfiguration = newConfiguration;
    }

    /**
     * Flips the stored visible-notifications flag, for example true in storage becomes false after
     * the call, and keeps every other field. It is the only method here that can turn the flag
     * off, because updateConfiguration ORs the old and new values.
     */
    @Override
    public void toggleVisualNotificationsConfiguration() {
        logger.logInfo(TAG, "Toggling Visible Notifications Configuration.");
        // Reloading first makes the flip apply to what is in storage rather than a possibly stale
        // cache, and also runs the device id repair.
        loadConfiguration();
        TelematicsConfiguration originalConfiguration = telematicsConfiguration;
        // Without a stored configuration or credentials the call only logs a warning and returns,
        // and nothing is saved.
        if (originalConfiguration == null) {
            logger.logWarn(TAG, "Could not toggle Visual Notifications because there is no established configuration.");
            return;
        }
        AuthenticationCredentials originalAuthenticationCredentials = originalConfiguration.getAuthenticationCredentials();
        if (originalAuthenticationCredentials == null) {
            logger.logWarn(TAG, "Could not toggle Visual Notifications because there is no configured authentication information.");
            return;
        }

        // Credentials are copied field by field into a new instance, keeping the existing
        // installation id, device key and registered flag.
        TelematicsConfiguration mergedConfiguration = DefaultTelematicsConfiguration.fromStorage(
                new AuthenticationCredentials.AuthenticationCredentialsBuilder(
                        originalAuthenticationCredentials.getInstallationId(),
                        originalAuthenticationCredentials.getDeviceKey()
                )
                        .setApiKey(originalAuthenticationCredentials.getApiKey())
                        .setAuthenticationProvider(originalAuthenticationCredentials.getAuthenticationProvider())
                        .setAuthenticationToken(originalAuthenticationCredentials.getAuthenticationToken())
                        .setRegisteredWithServer(originalConfiguration.getAuthenticationCredentials().isRegisteredWithServer())
                        .setIdentityPoolId(originalAuthenticationCredentials.getIdentityPoolId())
                        .setTelematicsId(originalAuthenticationCredentials.getTelematicsId())
                        .setUserId(originalAuthenticationCredentials.getUserId())
                        .build(),
                originalConfiguration.getEnvironmentType(),
                originalConfiguration.getDeviceId(),
                originalConfiguration.getCloudAPIUrl(),
                originalConfiguration.getAWSAccountId(),
                originalConfiguration.getCloudURLBase(),
                !originalConfiguration.isVisibleNotificationsEnabled(),
                originalConfiguration.getMaximumRecordingSeconds(),
                originalConfiguration.getConfigurationRefreshRateInSeconds(),
                originalConfiguration.getLogArchiveInterval(),
                originalConfiguration.getLogUploadBucket(),
                originalConfiguration.getDetectedActivityMinimumConfidence(),
                originalConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                originalConfiguration.areMetricsToBeCompressed(),
                originalConfiguration.getRecordingNotificationConfiguration(),
                originalConfiguration.getDvPRecordingNotificationConfiguration(),
                originalConfiguration.getShowDvPNotifications()
        );
        // Save precedes the cache swap, as in the other rebuild methods.
        telematicsConfigurationStore.save(mergedConfiguration);
        telematicsConfiguration = mergedConfiguration;
    }

    /**
     * Entry point for applying a new configuration. A null argument is logged and rethrown as
     * InvalidParameterException without touching the cache or the store.
     */
    @Override
    public void setConfiguration(TelematicsConfiguration newConfiguration) throws Exception {
        if (newConfiguration == null) {
            Exception e = new InvalidParameterException("Null configuration passed. This is not allowed");
            logger.logError(TAG, e, "Encountered while setting configuration.");
            throw e;
        }

        logger.logInfo(TAG, "Got a request to set the configuration to: %s", newConfiguration);

        // Reloads from storage so the merge-or-replace decision is made against the persisted
        // configuration, not the cache.
        TelematicsConfiguration originalConfiguration = loadConfiguration();
        // Authentication Credentials are the primary determinant of whether or not we override our configuration.
        if (originalConfiguration != null
                && originalConfiguration.getAuthenticationCredentials() != null
                && (newConfiguration.getAuthenticationCredentials() == null /* Keeping the existing credentials*/
                        || newConfiguration.getAuthenticationCredentials().getTelematicsId()
                        .equals(originalConfiguration.getAuthenticationCredentials().getTelematicsId()) /* Same Telematics Id*/)
                && (newConfiguration.getAuthenticationCredentials() == null /* Keeping the existing credentials*/
                        || newConfiguration.getAuthenticationCredentials().getUserId()
                        .equals(originalConfiguration.getAuthenticationCredentials().getUserId()) /* Same user id*/)) {
            // Merge path: a stored configuration with credentials exists and the incoming
            // credentials are either absent or match both telematics id and user id. For example,
            // stored ids T1/U1 with incoming T1/U1 merge here, while incoming T1/U2 goes to
            // replacement.
            updateConfiguration(newConfiguration);
        } else {
            // At this point the cache holds whatever loadConfiguration left, so it is null exactly
            // when storage had no configuration.
            if (telematicsConfiguration == null) {
                logger.logInfo(TAG, "There is no original configuration");
            } else {
                logger.logInfo(TAG, "Before Replacement, the configuration was: %s", telematicsConfiguration);
            }
            // Replacement also covers the case where nothing is stored yet; if the incoming
            // credentials are null here, replaceConfiguration throws.
            replaceConfiguration(newConfiguration);
        }
    }

    /**
     * We will not try to keep any data. Basically this will set a new configuration. If
     * the configuration is new (no existing auth creds) or if moving onto a new user id or telematics id
     */
    private void replaceConfiguration(TelematicsConfiguration newConfiguration) throws Exception {
        // Incoming credentials are mandatory for a replacement because they supply every
        // credential field except the two ids generated below.
        AuthenticationCredentials newAuthenticationCredentials = newConfiguration.getAuthenticationCredentials();

        if (newAuthenticationCredentials == null) {
            Exception e = new InvalidParameterException("Authentication Credentials provided are null. Can not set configuration to the one provided.");
            logger.logError(TAG, e, "Encountered replacing credentials");
            throw e;
        }
        // A fresh installation id and device key are always generated, so any ids present in the
        // incoming credentials are discarded.
        String[] registrationCredentials = getNewRegistrationCredentials();

        AuthenticationCredentials credentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(registrationCredentials[0], registrationCredentials[1])
                .setApiKey(newAuthenticationCredentials.getApiKey())
                .setAuthenticationProvider(newAuthenticationCredentials.getAuthenticationProvider())
                .setAuthenticationToken(newAuthenticationCredentials.getAuthenticationToken())
                .setIdentityPoolId(newAuthenticationCredentials.getIdentityPoolId())
                .setRegisteredWithServer(newAuthenticationCredentials.isRegisteredWithServer())
                .setTelematicsId(newAuthenticationCredentials.getTelematicsId())
                .setUserId(newAuthenticationCredentials.getUserId())
                .build();

        // Only an empty incoming device id triggers determineDeviceId here; an incoming "UNKNOWN"
        // is kept as is, unlike the checks in updateConfiguration and loadConfiguration.
        TelematicsConfiguration credentialsReplacedConfiguration = DefaultTelematicsConfiguration.fromStorage(
                credentials,
                newConfiguration.getEnvironmentType(),
                TextUtils.isEmpty(newConfiguration.getDeviceId()) ? determineDeviceId() : newConfiguration.getDeviceId(),
                newConfiguration.getCloudAPIUrl(),
                newConfiguration.getAWSAccountId(),
                newConfiguration.getCloudURLBase(),
                newConfiguration.isVisibleNotificationsEnabled(),
                newConfiguration.getMaximumRecordingSeconds(),
                newConfiguration.getConfigurationRefreshRateInSeconds(),
                newConfiguration.getLogArchiveInterval(),
                newConfiguration.getLogUploadBucket(),
                newConfiguration.getDetectedActivityMinimumConfidence(),
                newConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                newConfiguration.areMetricsToBeCompressed(),
                newConfiguration.getRecordingNotificationConfiguration(),
                newConfiguration.getDvPRecordingNotificationConfiguration(),
                newConfiguration.getShowDvPNotifications());
        // Save happens before the cache is reassigned, so a failing save leaves the cache
        // unchanged.
        telematicsConfigurationStore.save(credentialsReplacedConfiguration);
        telematicsConfiguration = credentialsReplacedConfiguration;
        logger.logInfo(TAG, "Replaced configuration with new configuration %s", credentialsReplacedConfiguration);
    }

    /**
     * If we have some sort of existing configuration, we will keep the original authentication credentials and other information.
     * We will grab only settings which are meant to be overrideable
     */
    private void updateConfiguration(TelematicsConfiguration newConfiguration) {
        // The cached configuration acts as the base of the merge and must be non-null; callers
        // reach this after loadConfiguration has returned a non-null value.
        TelematicsConfiguration originalConfiguration = telematicsConfiguration;
        logger.logInfo(TAG, "Before Updating, the configuration was: %s", originalConfiguration);

        // Merging Authentication Credentials
        AuthenticationCredentials mergedCredentials = getUpdateAuthCredentials(originalConfiguration, newConfiguration);

        // Merging Configuration Settings
        // Get the Telematics Cloud Endpoint info
        String cloudUrl = TextUtils.isEmpty(newConfiguration.getCloudAPIUrl())
                ? originalConfiguration.getCloudAPIUrl()
                : newConfiguration.getCloudAPIUrl();
        // Get the AWS account id
        String awsAccountId = TextUtils.isEmpty(newConfiguration.getAWSAccountId())
                ? originalConfiguration.getAWSAccountId()
                : newConfiguration.getAWSAccountId();
        // Get the cloud url base
        String cloudUrlBase = TextUtils.isEmpty(newConfiguration.getCloudURLBase())
                ? originalConfiguration.getCloudURLBase()
                : newConfiguration.getCloudURLBase();
        // Determine how to manage Device Id
        String deviceId;
        // Device id priority: a usable incoming id, then a usable cached id, then
        // determineDeviceId, where usable means non-empty and not exactly "UNKNOWN" (this check is
        // case-sensitive).
        if (!TextUtils.isEmpty(newConfiguration.getDeviceId()) && !"UNKNOWN".equals(newConfiguration.getDeviceId())) {
            // set the device id to what is being used in the new configuration
            deviceId = newConfiguration.getDeviceId();
        } else if (!TextUtils.isEmpty(originalConfiguration.getDeviceId()) && !"UNKNOWN".equals(originalConfiguration.getDeviceId())) {
            deviceId = originalConfiguration.getDeviceId();
        } else {
            deviceId = determineDeviceId();
        }
        // Visible Notifications
        boolean areVisibleNotificationsEnabled = newConfiguration.isVisibleNotificationsEnabled() || originalConfiguration.isVisibleNotificationsEnabled();
        // The flag is the OR of both sides, so an update can turn visible notifications on but
        // never off; for example, cached true with incoming false stays true.
        logger.logInfo(TAG, "Are Visual Notifications enabled: " + areVisibleNotificationsEnabled);
        // Determine best Recording Notification Configuration
        NotificationConfiguration recordingNotificationConfiguration = determineBestRecordingNotificationConfiguration(
                originalConfiguration.getRecordingNotificationConfiguration(),
                newConfiguration.getRecordingNotificationConfiguration()
        );
        // The DvP recording notification always comes from the cache; any value in the incoming
        // configuration is ignored.
        NotificationConfiguration dvpRecordingNotificationConfiguration = telematicsConfiguration.getDvPRecordingNotificationConfiguration();
        // Environment type, recording limits, refresh rate, log settings, activity confidence,
        // metrics compression and the DvP visibility flag are taken from the incoming
        // configuration as-is, even when they are empty or zero. The cache is reassigned before
        // the save, so a failing save leaves the cache holding an unsaved merge.
        telematicsConfiguration = DefaultTelematicsConfiguration.fromStorage(
                mergedCredentials,
                newConfiguration.getEnvironmentType(),
                deviceId,
                cloudUrl,
                awsAccountId,
                cloudUrlBase,
                areVisibleNotificationsEnabled,
                newConfiguration.getMaximumRecordingSeconds(),
                newConfiguration.getConfigurationRefreshRateInSeconds(),
                newConfiguration.getLogArchiveInterval(),
                newConfiguration.getLogUploadBucket(),
                newConfiguration.getDetectedActivityMinimumConfidence(),
                newConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                newConfiguration.areMetricsToBeCompressed(),
                recordingNotificationConfiguration,
                dvpRecordingNotificationConfiguration,
                newConfiguration.getShowDvPNotifications()
        );
        telematicsConfigurationStore.save(telematicsConfiguration);
        logger.logInfo(TAG, "Updated configuration to %s", newConfiguration);
    }

    /**
     * @param originalRecordingNotification - our notification configuration that might be updated.
     * @param updatedRecordingNotification  - our notification configuration to update with
     * @return - the updated notification configuration if present, otherwise the original one,
     * or the default one when neither is present.
     */
    private NotificationConfiguration determineBestRecordingNotificationConfiguration(
            NotificationConfiguration originalRecordingNotification,
            NotificationConfiguration updatedRecordingNotification
    ) {
        // Worked cases: both null gives the default from DefaultTelematicsConfiguration; incoming
        // A with cached B gives A; incoming null with cached B gives B.
        NotificationConfiguration recordingNotificationConfiguration;
        if (originalRecordingNotification == null && updatedRecordingNotification == null) {
            recordingNotificationConfiguration = DefaultTelematicsConfiguration.getDefaultRecordingNotificationConfiguration();
        } else {
            if (updatedRecordingNotification == null) {
                recordingNotificationConfiguration = originalRecordingNotification;
            } else {
                recordingNotificationConfiguration = updatedRecordingNotification;
            }
        }
        return recordingNotificationConfiguration;
    }

    /**
     * Applies server-provided settings onto the cached configuration and saves it. An absent or
     * empty settings payload only logs an error, and nothing changes.
     */
    @Override
    public void updateConfigurationWithSettings(Settings settings) throws Exception {
        logger.logInfo(TAG, "Updating configuration with settings: " + settings.toString());
        if (settings.getSettings() != null && !settings.getSettings().isEmpty()) {
            TelematicsConfiguration updatedConfiguration = telematicsConfiguration;
            // Payload and signature are passed to
            // TelematicsEncryptionHelper.decodeAndVerifyMessage; any exception it throws
            // propagates to the caller before anything is saved.
            String settingsJson = TelematicsEncryptionHelper.decodeAndVerifyMessage(settings.getSettings(), settings.getSignature());
            logger.logDebug(TAG, "TelematicsSettingsSynchronisationJob settings JSON: " + settingsJson);
            // updatedConfiguration is the cached object itself and the reader's return value is
            // not used, so any change the reader makes is already visible through getConfiguration
            // before the save below.
            TelematicsSettingReader.
                    updateConfigurationWithSettingsFromJSON(updatedConfiguration, settingsJson, logger);
            telematicsConfigurationStore.save(updatedConfiguration);
            telematicsConfiguration = updatedConfiguration;
        } else {
            logger.logError(TAG, "TelematicsSettingsSynchronisationJob No settings provided.");
        }
    }

    /**
     * Returns a two-element array in a fixed order: index 0 is a random UUID string used as the
     * installation id, and index 1 is a key from TelematicsEncryption.createRandomKey used as the
     * device key. Every caller relies on that order.
     */
    private String[] getNewRegistrationCredentials() {
        logger.logInfo(TAG, "Generating new Installation ID and Device Key.");
        String[] credentialsArray = new String[2];
        UUID guidUUID = UUID.randomUUID();
        // Generate a random device key
        String deviceKey = TelematicsEncryption.createRandomKey();
        credentialsArray[0] = guidUUID.toString();
        credentialsArray[1] = deviceKey;
        return credentialsArray;
    }

    /**
     * Decides the credentials for a merge in four cases: incoming null with cached present keeps
     * the cached ones; both null creates credentials holding only a fresh id pair; incoming
     * present with cached null takes the incoming ones unchanged; both present merges them field
     * by field.
     */
    private AuthenticationCredentials getUpdateAuthCredentials(
            TelematicsConfiguration originalConfiguration,
            TelematicsConfiguration newConfiguration
    ) {
        AuthenticationCredentials newAuthenticationCredentials = newConfiguration.getAuthenticationCredentials();
        AuthenticationCredentials originalAuthenticationCredentials = originalConfiguration.getAuthenticationCredentials();
        // If no credentials on the new configuration, just use the old ones.
        if (newAuthenticationCredentials == null) {
            if (originalAuthenticationCredentials != null) {
                logger.logInfo(TAG, "No new Auth Credentials in update. using previous credentials");
                newAuthenticationCredentials = originalConfiguration.getAuthenticationCredentials();
            } else {
                logger.logInfo(TAG, "No new Auth Credentials in update. No previous ones, creating new ones.");
                String[] registrationCredentials = getNewRegistrationCredentials();
                newAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(registrationCredentials[0], registrationCredentials[1])
                        .build();
            }
        } else if (originalAuthenticationCredentials == null) {
            logger.logInfo(TAG, "The updated authentication credentials are the first auth credentials.");
        }
        // Else Merge the two credentials and store them
        else {
            logger.logInfo(TAG, "Updating authentication credentials with new ones." + newAuthenticationCredentials.toString());

            // Decide the installation id and device key
            String authInstallationId = originalAuthenticationCredentials.getInstallationId();
            String authDeviceKey = originalAuthenticationCredentials.getDeviceKey();
            // If either cached id is empty, both are regenerated together so the installation id
            // and device key always come from the same call.
            if (TextUtils.isEmpty(authInstallationId) || TextUtils.isEmpty(authDeviceKey)) {
                // Create new key and instance id
                String[] credentials = getNewRegistrationCredentials();
                authInstallationId = credentials[0];
                authDeviceKey = credentials[1];
                logger.logInfo(TAG, "Installation Id has been created: %s ", authInstallationId);
                logger.logInfo(TAG, "Device key has been generated.");
            } else {
                // An existing installation id and device key are kept; only the other parts of the credentials are updated.
                logger.logWarn(TAG, "Installation Id will not be replaced and will remain %s ", authInstallationId);
                logger.logWarn(TAG, "Device key will not be replaced.");
            }

            // Empty values in the new credentials fall back to the original ones.
            newAuthenticationCredentials = new AuthenticationCredentials.AuthenticationCredentialsBuilder(authInstallationId, authDeviceKey)
                    .setApiKey(TextUtils.isEmpty(newAuthenticationCredentials.getApiKey()) ? originalAuthenticationCredentials.getApiKey() : newAuthenticationCredentials.getApiKey())
                    .setAuthenticationProvider(TextUtils.isEmpty(newAuthenticationCredentials.getAuthenticationProvider()) ? originalAuthenticationCredentials.getAuthenticationProvider() : newAuthenticationCredentials.getAuthenticationProvider())
                    .setAuthenticationToken(TextUtils.isEmpty(newAuthenticationCredentials.getAuthenticationToken()) ? originalAuthenticationCredentials.getAuthenticationToken() : newAuthenticationCredentials.getAuthenticationToken())
                    .setIdentityPoolId(TextUtils.isEmpty(newAuthenticationCredentials.getIdentityPoolId()) ? originalAuthenticationCredentials.getIdentityPoolId() : newAuthenticationCredentials.getIdentityPoolId())
                    .setTelematicsId(TextUtils.isEmpty(newAuthenticationCredentials.getTelematicsId()) ? originalAuthenticationCredentials.getTelematicsId() : newAuthenticationCredentials.getTelematicsId())
                    .setUserId(TextUtils.isEmpty(newAuthenticationCredentials.getUserId()) ? originalAuthenticationCredentials.getUserId() : newAuthenticationCredentials.getUserId())
                    .setRegisteredWithServer(newAuthenticationCredentials.isRegisteredWithServer())
                    .build();
            logger.logInfo(TAG, "After updates, the new Auth Creds are: " + newAuthenticationCredentials.toString());
        }

        // Never null: every branch leaves a credentials object in this variable.
        return newAuthenticationCredentials;
    }

    /**
     * Replaces only the recording notification in the cached configuration, which must be
     * non-null, as must the argument. Missing text fields are first filled with fixed defaults.
     */
    @Override
    public void updateRecordingNotificationConfiguration(NotificationConfiguration recordingNotificationConfiguration) {
        TelematicsConfiguration existingConfiguration = telematicsConfiguration;

        NotificationConfiguration newNotificationConfiguration = recordingNotificationConfiguration;

        // A copy is built only when at least one of the four text fields is null; otherwise the
        // argument is stored as given. Non-null fields keep their values and the high-priority
        // flag is copied unchanged.
        if (areNotificationConfigurationBaseSettingsNeeded(recordingNotificationConfiguration)) {
            newNotificationConfiguration = NotificationConfiguration.Builder.fromNotificationConfiguration(
                    recordingNotificationConfiguration
            )
                    .setNotificationChannelId(
                            recordingNotificationConfiguration.getNotificationChannelId() == null
                                    ? "io.telematics.JourneyRecording"
                                    : recordingNotificationConfiguration.getNotificationChannelId()
                    )
                    .setTitleText(
                            recordingNotificationConfiguration.getTitleText() == null
                                    ? "Telematics"
                                    : recordingNotificationConfiguration.getTitleText()
                    )
                    .setContentText(
                            recordingNotificationConfiguration.getContentText() == null
                                    ? "Monitoring for potential trip."
                                    : recordingNotificationConfiguration.getContentText()
                    )
                    .setTickerText(
                           recordingNotificationConfiguration.getTickerText() == null
                                    ? "Recording a journey."
                                    : recordingNotificationConfiguration.getTickerText()
                    )
                    .setHighPriority(
                            recordingNotificationConfiguration.isHighPriority()
                    )
                    .build();
        }

        // The DvP recording notification and all other fields come from the existing
        // configuration, so this method changes nothing else.
        NotificationConfiguration dvpRecordingNotificationConfiguration = existingConfiguration.getDvPRecordingNotificationConfiguration();
        telematicsConfiguration = DefaultTelematicsConfiguration.fromStorage(
                existingConfiguration.getAuthenticationCredentials(),
                existingConfiguration.getEnvironmentType(),
                existingConfiguration.getDeviceId(),
                existingConfiguration.getCloudAPIUrl(),
                existingConfiguration.getAWSAccountId(),
                existingConfiguration.getCloudURLBase(),
                existingConfiguration.isVisibleNotificationsEnabled(),
                existingConfiguration.getMaximumRecordingSeconds(),
                existingConfiguration.getConfigurationRefreshRateInSeconds(),
                existingConfiguration.getLogArchiveInterval(),
                existingConfiguration.getLogUploadBucket(),
                existingConfiguration.getDetectedActivityMinimumConfidence(),
                existingConfiguration.isDetectedActivityTriggerDeactivatedOnRecordStart(),
                existingConfiguration.areMetricsToBeCompressed(),
                newNotificationConfiguration,
                dvpRecordingNotificationConfiguration,
                existingConfiguration.getShowDvPNotifications()
        );
        // Unlike the registration methods, the cache is reassigned before saving, so a failing
        // save leaves an unsaved notification change in memory.
        telematicsConfigurationStore.save(telematicsConfiguration);
    }


    /**
     * True when any one of channel id, title, content or ticker text is null, which is what
     * triggers the default filling above.
     */
    private boolean areNotificationConfigurationBaseSettingsNeeded(NotificationConfiguration recordingNotificationConfiguration) {
        return (recordingNotificationConfiguration.getNotificationChannelId() == null ||
                recordingNotificationConfiguration.getTitleText() == null ||
                recordingNotificationConfiguration.getContentText() == null ||
                recordingNotificationConfiguration.getTickerText() == null);
    }

    /**
     * Uses the platform's Build.SERIAL when it is usable; otherwise returns a new random UUID,
     * which differs on every call, so the id only stays stable once it has been saved with the
     * configuration.
     */
    private String determineDeviceId() {
        logger.logInfo(TAG, "Determine device id.");
        // Get default device id serial identifier for phone
        String serial = Build.SERIAL;
        return isUnknownOrEmptyBuildSerial(serial) ? UUID.randomUUID().toString() : serial;
    }

    /**
     * Treats null, empty or "UNKNOWN" in any letter case as unusable. The boxed Boolean result is
     * auto-unboxed wherever it is used as a condition.
     */
    private Boolean isUnknownOrEmptyBuildSerial(String serial) {
        return serial == null || serial.isEmpty() || "UNKNOWN".equalsIgnoreCase(serial);
    }
}

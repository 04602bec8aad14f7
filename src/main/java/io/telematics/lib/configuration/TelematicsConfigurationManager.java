package io.telematics.lib.configuration;

import io.telematics.telematicsClient.model.Settings;

/**
 * Holds the working configuration and keeps it in step with its store. setConfiguration and
 * updateConfigurationWithSettings declare throws Exception, so callers must catch or propagate it.
 */
public interface TelematicsConfigurationManager {

    TelematicsConfiguration loadConfiguration();

    TelematicsConfiguration getConfiguration();

    /**
     * Update the current configuration with new values and persist changes.
     * @param configuration An object with updated configuration values
     */
    void setConfiguration(TelematicsConfiguration configuration) throws Exception;

    /**
     * Use this method to remove persisted values for the current configuration.
     */
    void noteDeregistered();

    /**
     * Use this method to set the isRegisteredWithServer flag persisted when registration
     * was successful
     */
    void noteIsRegistered();

    /**
     * Updates the configuration with values from a <code>Settings</code> object containing
     * the server's last response to a configuration call.
     * @param settings An object containing the last configuration sent by the server.
     */
    void updateConfigurationWithSettings(Settings settings) throws Exception;

    /**
     * Only the standard recording notification can be replaced here; the DvP one has no setter on
     * this interface.
     */
    void updateRecordingNotificationConfiguration(NotificationConfiguration config);

    void toggleVisualNotificationsConfiguration();
}

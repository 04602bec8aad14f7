package io.telematics.lib.configuration;

import com.google.gson.Gson;

import io.telematics.lib.diagnostics.TelematicsLogger;

/** The configuration as setup makes it, and server settings as applied, once their signature checks have passed. */
public final class ConfigurationTestAccess {
    public static DefaultTelematicsConfiguration fromLoginResponse(String json) throws Exception {
        return DefaultTelematicsConfiguration.fromLoginResponse(new Gson().fromJson(json, TelematicsLoginResponse.class));
    }

    /** What updateConfigurationWithSettings does after the check: applies the settings JSON and stores the configuration. */
    public static TelematicsConfiguration applyVerifiedSettings(TelematicsConfigurationManager manager, String json, TelematicsLogger logger) throws Exception {
        TelematicsConfiguration configuration = manager.getConfiguration();
        TelematicsSettingReader.updateConfigurationWithSettingsFromJSON(configuration, json, logger);
        manager.setConfiguration(configuration);
        return manager.getConfiguration();
    }
}

package io.telematics.lib.configuration;

import com.google.gson.Gson;

/** The configuration as setup makes it from a login response, once the signature check has passed. */
public final class ConfigurationTestAccess {
    public static DefaultTelematicsConfiguration fromLoginResponse(String json) throws Exception {
        return DefaultTelematicsConfiguration.fromLoginResponse(new Gson().fromJson(json, TelematicsLoginResponse.class));
    }
}

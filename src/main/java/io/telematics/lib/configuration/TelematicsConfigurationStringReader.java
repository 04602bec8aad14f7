/*
 * Turns an encoded configuration string into a DefaultTelematicsConfiguration.
 * TelematicsEncryptionHelper decodes and verifies it into JSON, Gson maps that JSON onto a
 * TelematicsLoginResponse, and fromLoginResponse builds the configuration; any exception from
 * these steps propagates to the caller.
 */
package io.telematics.lib.configuration;

import com.google.gson.Gson;

import io.telematics.lib.security.TelematicsEncryptionHelper;

public class TelematicsConfigurationStringReader {

    public static DefaultTelematicsConfiguration read(String base64EncodedString) throws Exception {
        String jsonString = TelematicsEncryptionHelper.decodeAndVerifyMessage(base64EncodedString);
        Gson gson = new Gson();
        TelematicsLoginResponse loginResponse = gson.fromJson(jsonString, TelematicsLoginResponse.class);
        return DefaultTelematicsConfiguration.fromLoginResponse(loginResponse);
    }
}

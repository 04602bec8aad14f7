/*
 * Tests how a configuration is stored. One built from a login response and delivered by
 * CONFIGURATION_ACTION must read back through TelematicsServiceManager's getters.
 * DefaultTelematicsConfigurationManager must save the registered and deregistered flags even for a
 * configuration without credentials. The second test backs the manager with an in-memory store, so
 * each save can be checked directly.
 */
package io.telematics.lib.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsServiceTestAccess;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationSetupTest {

    /**
     * Shared with TelematicsTestHost.setUpRegistered, so every test that sets up a registered
     * device uses these settings, including the minimum activity confidence of 75 that
     * TriggersTest relies on.
     */
    static final String LOGIN_RESPONSE = "{\"token\":\"login-token\",\"userId\":\"user-1\",\"identityPoolId\":\"eu-west-1:pool\","
            + "\"identityId\":\"eu-west-1:identity-1\",\"stage\":\"uat\",\"endpoint\":\"http://127.0.0.1:9/\",\"accountId\":\"123\","
            + "\"settings\":{\"max_recording_time\":3600,\"configuration_period_in_seconds\":43200,\"detected_activity_minimum_confidence\":75}}";

    /** The host's part of setup after the signature check: the configuration reaches TelematicsService by CONFIGURATION_ACTION. */
    @Test
    public void configurationDeliveredToTheServiceIsStoredAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DefaultTelematicsConfiguration configuration = DefaultTelematicsConfiguration.fromLoginResponse(
                new Gson().fromJson(LOGIN_RESPONSE, TelematicsLoginResponse.class));

        // The action and extra are written as literal strings, so this test also fixes their
        // values.
        Intent intent = new Intent(context, TelematicsService.class).setAction("io.telematics.lib.CONFIGURATION_ACTION")
                .putExtra("io.telematics.lib.CONFIGURATION_EXTRA", configuration);
        TelematicsService service = Robolectric.buildService(TelematicsService.class).create().get();
        TelematicsServiceTestAccess.deliver(service, intent);

        // 3600, 43200 and 75 come from the settings object of the login response, "uat" from stage
        // and "user-1" from userId.
        assertEquals(3600, TelematicsServiceManager.getMaximumRecordingTime(context));
        assertEquals(43200, TelematicsServiceManager.getSettingRefreshRate(context));
        assertEquals(75, TelematicsServiceManager.getDetectedActivityMinConfidence(context));
        assertEquals("uat", TelematicsServiceManager.getUserEnvironmentCode(context));
        assertEquals("user-1", TelematicsServiceManager.getTelematicsId(context));
    }

    /** A configuration that holds no credentials still has its registration, and its loss, noted and stored. */
    @Test
    public void registrationIsNotedForAConfigurationWithoutCredentials() {
        TelematicsConfiguration withoutCredentials = DefaultTelematicsConfiguration.fromStorage(null, 0, "device-1", "", "", "",
                false, 7200, 86400L, 86400L, "", 51, false, true, null, null, false);
        // A one-element array lets the anonymous store replace what it holds; load returns
        // whatever was saved last.
        TelematicsConfiguration[] stored = {withoutCredentials};
        TelematicsConfigurationStore store = new TelematicsConfigurationStore() {
            @Override
            public void save(TelematicsConfiguration configuration) {
                stored[0] = configuration;
            }

            @Override
            public TelematicsConfiguration load() {
                return stored[0];
            }
        };
        DefaultTelematicsConfigurationManager manager = new DefaultTelematicsConfigurationManager(
                DefaultTelematicsLoggerFactory.getInstance().getLogger(RuntimeEnvironment.getApplication()), store);

        // The starting configuration holds no credentials, yet the saved one must report being
        // registered with the server.
        manager.noteIsRegistered();
        assertTrue(stored[0].getAuthenticationCredentials().isRegisteredWithServer());

        // Puts back the configuration without credentials and reloads it, so the deregistration
        // starts from it and not from the one just saved.
        stored[0] = withoutCredentials;
        manager.loadConfiguration();
        manager.noteDeregistered();
        assertFalse(stored[0].getAuthenticationCredentials().isRegisteredWithServer());
    }
}

/*
 * Checks device setup and registration through TelematicsServiceManager and the cloud's
 * /v1/auth/register endpoint. A setup string whose signature check fails reaches the handler as
 * InvalidSignatureException with status InError, and without a handler refused calls don't throw.
 * A successful registration sends the installation id and an encrypted device key and leaves the
 * service in Setup; a refused one leaves it InError and needing authorisation.
 */
package io.telematics.lib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.telematics.lib.StandInCloud;
import io.telematics.lib.TelematicsService;
import io.telematics.lib.TelematicsServiceManager;
import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.configuration.TelematicsConfigurationManagerFactory;
import io.telematics.lib.diagnostics.DefaultTelematicsLoggerFactory;
import io.telematics.lib.exceptionHandling.InvalidSignatureException;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final StandInCloud cloud = new StandInCloud();

    @Test
    public void setupWithAStringThatFailsTheSignatureCheckReportsTheError() {
        // The handler adds the error before the status, so index 0 holds the error and index 1 the
        // status.
        List<Object> reported = new ArrayList<>();
        // Base64 of "{}" signed by nobody: the signature check fails.
        TelematicsServiceManager.setup(cloud.context, "e30=.c2lnbmF0dXJl", (error, status) -> {
            reported.add(error);
            reported.add(status);
        });

        assertTrue(reported.get(0) instanceof InvalidSignatureException);
        assertEquals(TelematicsStatusType.InError, reported.get(1));
    }

    /** The handler is optional: without one, a string that fails the check, an empty one, and a start or stop before registration are refused quietly. */
    @Test
    public void refusedCallsWithoutAHandlerDoNotThrow() throws Exception {
        // Null handlers here and on the calls below: each refusal must skip reporting rather than
        // throw.
        TelematicsServiceManager.setup(cloud.context, "e30=.c2lnbmF0dXJl", null);
        TelematicsServiceManager.setup(cloud.context, "", null);
        cloud.server.refuse("/v1/auth/register", 403);
        cloud.register();

        TelematicsServiceManager.start(cloud.context, null);
        TelematicsServiceManager.stop(cloud.context, null);

        // The refused registration leaves the status at InError, and the start and stop after it
        // don't change that.
        assertEquals(TelematicsStatusType.InError, TelematicsService.getStatus());
    }

    @Test
    public void configurationRegistersTheInstallationWithTheCloud() throws Exception {
        cloud.register();

        List<CloudStandIn.Received> registrations = cloud.server.received("/v1/auth/register");
        // Exactly one registration request reached the cloud.
        assertEquals(1, registrations.size());
        AuthenticationCredentials credentials = TelematicsConfigurationManagerFactory.getInstance()
                .createConfigurationManager(DefaultTelematicsLoggerFactory.getInstance().getLogger(cloud.context), cloud.context)
                .getConfiguration().getAuthenticationCredentials();
        // The installation id travels as the id query parameter.
        assertEquals(credentials.getInstallationId(), registrations.get(0).query.get("id"));
        // The device key goes RSA-encrypted with the embedded 2048-bit public key.
        assertEquals(256, Base64.decode(registrations.get(0).query.get("key"), Base64.DEFAULT).length);
        assertEquals(TelematicsStatusType.Setup, TelematicsService.getStatus());
        // A registered device needs no further authorisation.
        assertFalse(TelematicsServiceManager.requiresAuthorization(cloud.context));
    }

    @Test
    public void aRegistrationTheCloudRefusesEndsInError() throws Exception {
        cloud.server.refuse("/v1/auth/register", 403);

        cloud.register();

        assertEquals(TelematicsStatusType.InError, TelematicsService.getStatus());
        // The refused registration leaves the device still needing authorisation.
        assertTrue(TelematicsServiceManager.requiresAuthorization(cloud.context));
    }
}

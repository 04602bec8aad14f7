/*
 * Decides whether the telematics service may be started from the current status and stored
 * configuration, returning true or throwing InvalidTelematicsStateException. The Installed and
 * Unauthenticated statuses are rejected first, and every other status only writes a log line. Then
 * the configuration and each part of its authentication credentials are checked. Active and
 * Recording do not return early, so an already running service still gets true once those checks
 * pass.
 */
package io.telematics.lib;

import io.telematics.lib.configuration.TelematicsConfiguration;
import io.telematics.lib.diagnostics.TelematicsAppEventType;
import io.telematics.lib.diagnostics.TelematicsLogger;
import io.telematics.lib.exceptionHandling.InvalidTelematicsStateException;

class TelematicsServiceActivationVerifier {
    boolean isActivationPossible(final TelematicsStatusType currentStatus,
                                 final String logChannel,
                                 final TelematicsLogger telematicsLogger,
                                 final TelematicsConfiguration telematicsConfiguration) throws InvalidTelematicsStateException {
        // A null currentStatus throws NullPointerException here, because a switch on an enum reads
        // its ordinal.
        switch (currentStatus) {
            case Installed:
                throw new InvalidTelematicsStateException("start the service", currentStatus,
                        "service not starting", "First configure the service before starting it.");
            case Unauthenticated:
                throw new InvalidTelematicsStateException("start the service", currentStatus,
                        "service not starting", "First authenticate with the service then start it.");
            case Active:
                telematicsLogger.log(logChannel, TelematicsAppEventType.Warning, "Request to starting Telematics Service but already started. Doing nothing");
                break;
            case Recording:
                telematicsLogger.log(logChannel, TelematicsAppEventType.Warning, "Request to starting Telematics Service but already started. Doing nothing");
                break;
            default:
                telematicsLogger.log(logChannel, TelematicsAppEventType.Information, "Starting / Activating Telematics Service.");
                break;
        }

        // The configuration is checked after the status switch, so the status log line is still
        // written when the configuration is missing.
        if (telematicsConfiguration == null) {
            throw new InvalidTelematicsStateException("start the service", currentStatus,
                    "service not starting", "Update configuration by running setup again.");
        }

        // Any one missing part, whether the credentials object, installation id, API key or
        // authentication token, blocks the start, and the checks stop at the first null.
        if (telematicsConfiguration.getAuthenticationCredentials() == null ||
            telematicsConfiguration.getAuthenticationCredentials().getInstallationId() == null ||
            telematicsConfiguration.getAuthenticationCredentials().getApiKey() == null ||
            telematicsConfiguration.getAuthenticationCredentials().getAuthenticationToken() == null) {
            throw new InvalidTelematicsStateException("start the service", currentStatus,
                    "service not starting", "Authenticate with service or update it's configuration via setup.");
        }

        return true;
    }
}

package io.telematics.lib.reporting;

import io.telematics.lib.TelematicsStatusType;
import io.telematics.lib.configuration.TelematicsConfiguration;

/**
 * Static help class to decide whether the sdk is in a state where it should to get report data start
 */

public final class TelematicsReportRunEvaluator {
    /**
     * True only when the state is none of InError, Installed or Unauthenticated, and the
     * credentials exist, are marked registered and carry a non-empty installation ID. Both
     * arguments must be non-null.
     */
    public static boolean canReportBeRun(TelematicsStatusType currentState, TelematicsConfiguration config) {
        return (!currentState.equals(TelematicsStatusType.InError) &&
                !currentState.equals(TelematicsStatusType.Installed) &&
                !currentState.equals(TelematicsStatusType.Unauthenticated) &&
                (config.getAuthenticationCredentials() != null &&
                        config.getAuthenticationCredentials().isRegisteredWithServer() &&
                        config.getAuthenticationCredentials().getInstallationId() != null &&
                        !config.getAuthenticationCredentials().getInstallationId().isEmpty()));
    }
}

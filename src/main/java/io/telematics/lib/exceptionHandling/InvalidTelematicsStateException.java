/*
 * Reports a request that the service refuses in its current state, with a message naming that
 * state, the requested action, the resulting error and a suggested remedy.
 */
package io.telematics.lib.exceptionHandling;

import io.telematics.lib.TelematicsStatusType;

import java.util.Locale;

public class InvalidTelematicsStateException extends Exception {

    public InvalidTelematicsStateException(String action, TelematicsStatusType currentState, String error, String suggestion){
        // currentState must be non-null, since its enum name is read; the UK locale fixes the
        // formatting of the message.
        super(String.format(Locale.UK,
                "The Telematics Service is currently in the %s state which is not suitable for the request to %s. " +
                        "This request resulted in %s. To fix this, follow this suggestion: %s",
                currentState.name(),
                action,
                error,
                suggestion));
    }
}

/*
 * Reports a configuration string that could not be parsed, putting the rejected string and the
 * parser's error text into one message.
 */
package io.telematics.lib.exceptionHandling;

import java.util.Locale;

public class InvalidTelematicsConfigurationStringException extends Exception {

    public InvalidTelematicsConfigurationStringException(String configuration, String message) {
        super(String.format(Locale.UK, "Could not parse configuration string %s. Got error message %s.", configuration, message));
    }
}

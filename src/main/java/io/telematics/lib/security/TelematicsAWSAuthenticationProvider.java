/*
 * Exposes the most recent recorded token-fetch failure, or null.
 */
package io.telematics.lib.security;

public interface TelematicsAWSAuthenticationProvider {

    Throwable getLastTokenException();
}

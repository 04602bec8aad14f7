/*
 * Holds fixed, user-facing texts for telematics failures, one constant per case: Google Play
 * Services failing to connect, being suspended or being used while disconnected, location services
 * switched off, login to the service failing, and a fatal error. Each text says whether telemetry
 * recording or posting stops and what action, if any, the user or support should take. The
 * constants are plain strings with no placeholders, so callers pass them as they are.
 */
package io.telematics.lib.exceptionHandling;

/**
 * Messages used for Telematics exceptions.
 */
public class TelematicsExceptionMessage {
    public static final String GOOGLE_PLAY_SERVICES_FAILED_TO_CONNECT = "Failed to connect to Google Play Services. Telemetry will not be recorded until Google Play Services are connected.  An app restart may help.";
    public static final String GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED = "The connection to Google Play Services was suspended. Telemetry recording may not take place. This warning requires no action.";
    public static final String GOOGLE_PLAY_SERVICES_DISCONNECTED = "Attempt to use Google Play Services when they are not connected.  Telemetry will not be recorded. The connection may be established later. No action is required but if this persists contact technical support.";
    public static final String LOCATION_SERVICES_OFF = "Location Services switched off. Location services must be on to allow monitoring of telemetry.";
    public static final String TELEMATICS_SERVICE_LOGIN_FAILURE = " Can not login to Telematics Service. Telemetry recorded on this device will not be posted to the server. Contact technical support";
    public static final String FATAL = "Telematics can no longer be monitored due to a fatal error  Please restart your app. If this persists report it to Technical Support.";
}

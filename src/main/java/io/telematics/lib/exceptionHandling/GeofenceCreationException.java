package io.telematics.lib.exceptionHandling;

/**
 * Thrown when a geofence could not be created.
 */
public class GeofenceCreationException extends Exception {
    /**
     * The message is passed through unchanged as the exception detail.
     */
    public GeofenceCreationException(String message) {
        super(message);
    }
}

/*
 * Signals that the device's registration was lost or corrupted, with a fixed message telling the
 * caller to re-register and restart; a cause is optional.
 */
package io.telematics.lib.exceptionHandling;

public class TelematicsDeviceRegistrationException extends Exception {
    /**
     * The no-argument form passes a null cause to the other constructor.
     */
    public TelematicsDeviceRegistrationException(){
        this(null);
    }
    public TelematicsDeviceRegistrationException(Exception cause){
        super("Device registration for this user has been lost or corrupted. The Telematics " +
                "Service has " +
                "been stopped. Re-register this device and restart the service.", cause);
    }
}

/*
 * Rejects an unsupported Android version, naming the given API level in its message.
 */
package io.telematics.lib.exceptionHandling;

public class TelematicsUnsupportedVersionException extends Exception {
    public TelematicsUnsupportedVersionException(String apiLevel){
        super("The Telematics Library for Android does not support Android " + apiLevel);
    }
}

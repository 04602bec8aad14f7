package io.telematics.lib.exceptionHandling;

/**
 * Thrown when a signed message is malformed or its signature can not be verified.
 */
public class InvalidSignatureException extends Exception {

    public InvalidSignatureException(String message) {
        super(message);
    }

    public InvalidSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * General checked exception for the library, with the four standard constructors so that a
 * message, a cause, both or neither can be given.
 */
package io.telematics.lib.exceptionHandling;

public class TelematicsException extends Exception{

    public TelematicsException(){
        super();
    }

    public TelematicsException(String message) {
        super(message);
    }

    public TelematicsException(String message, Throwable cause) {
        super(message, cause);
    }

    public TelematicsException(Throwable cause) {
        super(cause);
    }
}

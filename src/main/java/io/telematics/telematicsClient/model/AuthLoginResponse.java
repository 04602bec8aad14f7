package io.telematics.telematicsClient.model;

/**
 * Response of the registration call. The body is not read, so Gson discards every property.
 */
public class AuthLoginResponse {

}

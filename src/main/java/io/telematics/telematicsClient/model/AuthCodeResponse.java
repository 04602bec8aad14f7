package io.telematics.telematicsClient.model;

/**
 * Response of the auth code calls. The body is not read, so Gson discards every property.
 */
public class AuthCodeResponse {

}

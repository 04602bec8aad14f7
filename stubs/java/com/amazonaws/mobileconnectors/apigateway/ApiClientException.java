// A small stand-in for the AWS API Gateway mobile connector, which is not served in a package
// registry. Only what this project uses is here.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonServiceException;

/**
 * Thrown by a generated client for a non-2xx answer, with its status code, or for a call that
 * got no answer, with status code 0 and the transport error as the cause. As an
 * AmazonServiceException, its message ends with "(Service: ...; Status Code: ...; ...)".
 */
public class ApiClientException extends AmazonServiceException {
    private static final long serialVersionUID = 1L;

    public ApiClientException(String errorMessage) {
        super(errorMessage);
    }

    public ApiClientException(String errorMessage, Exception cause) {
        super(errorMessage, cause);
    }
}

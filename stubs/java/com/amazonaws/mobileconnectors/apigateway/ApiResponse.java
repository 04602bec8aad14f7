// A small stand-in for the AWS API Gateway mobile connector, which is not served in a package
// registry. Only what this project uses is here.
package com.amazonaws.mobileconnectors.apigateway;

/**
 * A raw API Gateway response. The project only names this type (as a type argument and as the
 * result of TelematicsClient.execute) and never reads one, so it carries nothing.
 */
public class ApiResponse {
}

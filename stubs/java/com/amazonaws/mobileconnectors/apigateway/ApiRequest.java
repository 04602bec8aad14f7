// A small stand-in for the AWS API Gateway mobile connector, which is not served in a package
// registry. Only what this project uses is here.
package com.amazonaws.mobileconnectors.apigateway;

/**
 * A raw API Gateway request. The project only names this type (in TelematicsClient.execute) and
 * never builds one, so it carries nothing.
 */
public class ApiRequest {
}

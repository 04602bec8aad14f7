// A small stand-in for the AWS API Gateway mobile connector, which is not served in a package
// registry. Only what this project uses is here.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a client method to a resource path, relative to the endpoint, and an HTTP method. The
 * path may hold {name} placeholders filled from "path" parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String path();

    String method();
}

// A small stand-in for the AWS API Gateway mobile connector, which is not served in a package
// registry. Only what this project uses is here.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a method argument and where it travels: "header", "query" or "path". An argument without
 * this annotation is the request body.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String location();
}

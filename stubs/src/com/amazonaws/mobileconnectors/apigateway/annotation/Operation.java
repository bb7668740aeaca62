// Stand-in for com.amazonaws.mobileconnectors.apigateway.annotation.Operation (AWS API Gateway SDK, not served by
// the registry): the path and HTTP method of one API client method.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
    String path();

    String method();
}

// Stand-in for com.amazonaws.mobileconnectors.apigateway.annotation.Parameter (AWS API Gateway SDK, not served by
// the registry): marks an API client method argument as a path, query or header value; an argument without it is
// the JSON body.
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    /** "path", "query" or "header". */
    String location();
}

/*
 * Declares a runtime-retained annotation, marked as a Jackson annotation, that carries one
 * required string value.
 */
package com.jalvatra.geoopmobee.api.v2.annotations;

import com.fasterxml.jackson.annotation.JacksonAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@JacksonAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface AddWrapperObject {
    public String value();
}

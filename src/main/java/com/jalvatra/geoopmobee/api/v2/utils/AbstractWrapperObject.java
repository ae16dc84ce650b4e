/*
 * Base class whose Jackson subtypes are written wrapped in an object keyed by their type name.
 */
package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class AbstractWrapperObject {
}

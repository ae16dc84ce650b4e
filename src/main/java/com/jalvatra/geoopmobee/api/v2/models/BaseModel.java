/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public class BaseModel {
}

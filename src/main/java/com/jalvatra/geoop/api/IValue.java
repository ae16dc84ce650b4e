/*
 * A single key and its string value, as yielded when iterating an IValues set.
 */
package com.jalvatra.geoop.api;

public abstract interface IValue
{
  public abstract String getKey();
  
  public abstract String getValue();
}

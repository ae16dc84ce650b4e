/*
 * String-keyed store of string values that entities read and write. Values go in as strings and
 * come out either raw or parsed to numbers or booleans. One object serves as both the iterable and
 * its iterator over IValue pairs.
 */
package com.jalvatra.geoop.api;

import java.util.Iterator;

public abstract interface IValues
  extends Iterator<IValue>, Iterable<IValue>
{
  public abstract void clear();
  
  public abstract String getValue(String key);
  
  public abstract boolean getValueAsBoolean(String key);
  
  public abstract double getValueAsDouble(String key);
  
  public abstract float getValueAsFloat(String key);
  
  public abstract Float getValueAsFloatObject(String key);
  
  public abstract int getValueAsInt(String key);
  
  public abstract long getValueAsLong(String key);
  
  public abstract Long getValueAsLongObject(String key);
  
  public abstract void put(String key, String value);
  
  public abstract int size();
}

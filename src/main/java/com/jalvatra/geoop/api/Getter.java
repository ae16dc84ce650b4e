/*
 * Source of entities read one by one with hasNext and next, also reporting an error and a
 * timestamp; hasError is true exactly when getError is non-null.
 */
package com.jalvatra.geoop.api;

public abstract class Getter<TEntity>
{
  public boolean hasError()
  {
    if (getError() != null) {
      return true;
    }
    return false;
  }
  
  public abstract GetterError getError();
  
  public abstract long getTimeStamp();
  
  public abstract boolean hasNext();
  
  public abstract TEntity next();
}

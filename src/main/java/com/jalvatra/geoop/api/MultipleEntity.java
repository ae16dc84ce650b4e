/*
 * Wraps a Getter as an iterable for for-each loops, forwarding errors and the timestamp to it.
 * Because iterator() returns this, all loops share the getter's single cursor, so a second loop
 * resumes where the first stopped.
 */
package com.jalvatra.geoop.api;

import java.util.Iterator;

public abstract class MultipleEntity<TEntity>
  implements Iterable<TEntity>, Iterator<TEntity>
{
  public Getter<TEntity> mGetter;
  
  public MultipleEntity(Getter<TEntity> getter)
  {
    this.mGetter = getter;
  }
  
  public GetterError getError()
  {
    return this.mGetter.getError();
  }
  
  public long getTimeStamp()
  {
    return this.mGetter.getTimeStamp();
  }
  
  public boolean hasError()
  {
    return this.mGetter.hasError();
  }
  
  /**
   * Iteration stops as soon as the getter reports an error.
   */
  public boolean hasNext()
  {
    return !this.mGetter.hasError() && this.mGetter.hasNext();
  }
  
  public Iterator<TEntity> iterator()
  {
    return this;
  }
  
  public TEntity next()
  {
    return this.mGetter.next();
  }
  
  /**
   * Does nothing, so entities cannot be removed while iterating.
   */
  public void remove() {}
}

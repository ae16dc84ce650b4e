/*
 * Iterates Industry entities from a Getter, stopping at the first reported error.
 */
package com.jalvatra.geoop.api;

public class Industries
  extends MultipleEntity<Industry>
{
  public Industries(Getter<Industry> getter)
  {
    super(getter);
  }
}

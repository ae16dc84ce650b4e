/*
 * Iterates logged-in users supplied by a Getter, adding only the TOKEN_ID key name.
 */
package com.jalvatra.geoop.api;

public class Authentication
  extends MultipleEntity<LoggedUser>
{
  public static String TOKEN_ID = "tokenid";
  
  public Authentication(Getter<LoggedUser> getter)
  {
    super(getter);
  }
}

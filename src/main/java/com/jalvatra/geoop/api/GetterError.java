/*
 * Exception carrying a result code, a numeric id and a message, plus a list of API notifications.
 * The constructor sets the three fields once through private setters; only the notification list
 * can be replaced later.
 */
package com.jalvatra.geoop.api;

import java.util.ArrayList;
import java.util.List;

public class GetterError
  extends Exception
{
  private SetterResult.ResultCode code;
  private int id;
  private List<ApiNotification> mNotifications;
  private String message;
  
  public GetterError(SetterResult.ResultCode code, int id, String message)
  {
    setCode(code);
    setId(id);
    // The message is kept in this class's own field rather than passed to Exception, and
    // getMessage below returns that field.
    setMessage(message);
  }
  
  private void setCode(SetterResult.ResultCode code)
  {
    this.code = code;
  }
  
  private void setId(int id)
  {
    this.id = id;
  }
  
  private void setMessage(String message)
  {
    this.message = message;
  }
  
  public List<ApiNotification> getApiNotifications()
  {
    // Created on first read, so callers get a list they can add to, even after setApiNotifications
    // stored null.
    if (this.mNotifications == null) {
      this.mNotifications = new ArrayList<ApiNotification>();
    }
    return this.mNotifications;
  }
  
  public SetterResult.ResultCode getCode()
  {
    return this.code;
  }
  
  public int getId()
  {
    return this.id;
  }
  
  public String getMessage()
  {
    return this.message;
  }
  
  /**
   * A server-side error with id 1 means the authentication failed.
   */
  public boolean isAuthenticationError()
  {
    return this.code == SetterResult.ResultCode.FROM_SERVER && this.id == 1;
  }
  
  public void setApiNotifications(List<ApiNotification> notifications)
  {
    this.mNotifications = notifications;
  }
}

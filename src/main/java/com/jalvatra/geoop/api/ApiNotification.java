/*
 * Wraps a key/value set describing a notification: a message, an optional description and action,
 * an icon code, a severity level code and a duration. Getters read straight from the shared
 * values, parsing the numeric keys as ints. Each setter stores its argument through
 * Entity.setValue and returns this, so calls can be chained.
 */
package com.jalvatra.geoop.api;

public class ApiNotification
  extends Entity
{
  public static final String ACTION = "action";
  public static final String DESCRIPTION = "description";
  public static final String DURATION = "duration";
  public static final String ICON = "icon";
  /**
   * Icon codes 0 to 5 are the values getIcon returns and setIcon expects; nothing here checks that
   * a stored icon is one of them.
   */
  public static final int ICON_ATTACHMENT = 3;
  public static final int ICON_ERROR = 2;
  public static final int ICON_PDF = 5;
  public static final int ICON_REDIRECT = 4;
  public static final int ICON_SUCCESS = 0;
  public static final int ICON_WARNING = 1;
  public static final String LEVEL_CODE = "level_code";
  /**
   * Level codes rise with severity, from 0 for info to 2 for error.
   */
  public static final int LEVEL_CODE_ERROR = 2;
  public static final int LEVEL_CODE_INFO = 0;
  public static final int LEVEL_CODE_WARNING = 1;
  public static final String MESSAGE = "message";
  
  public ApiNotification(IValues values)
  {
    super(values);
  }
  
  public String getAction()
  {
    return this.values.getValue("action");
  }
  
  public String getDescription()
  {
    return this.values.getValue("description");
  }
  
  public int getDuration()
  {
    // Read back as an int from the stored string, so a duration set to 5 comes back as 5.
    return this.values.getValueAsInt("duration");
  }
  
  public int getIcon()
  {
    return this.values.getValueAsInt("icon");
  }
  
  public int getLevelCode()
  {
    return this.values.getValueAsInt("level_code");
  }
  
  public String getMessage()
  {
    return this.values.getValue("message");
  }
  
  public ApiNotification setAction(String action)
  {
    setValue("action", action);
    return this;
  }
  
  public ApiNotification setDescription(String description)
  {
    setValue("description", description);
    return this;
  }
  
  public ApiNotification setDurationInSeconds(int seconds)
  {
    // The int overload stores the decimal string, so 5 seconds is kept as "5" under "duration".
    setValue("duration", seconds);
    return this;
  }
  
  public ApiNotification setIcon(int icon)
  {
    setValue("icon", icon);
    return this;
  }
  
  public ApiNotification setLevelCode(int levelCode)
  {
    setValue("level_code", levelCode);
    return this;
  }
  
  public ApiNotification setMessage(String message)
  {
    setValue("message", message);
    return this;
  }
}

/*
 * Entity for a GPS fix: latitude, longitude and a time, stored as strings under gps_lat, gps_long
 * and time and parsed back to double and long on read.
 */
package com.jalvatra.geoop.api;

public class Location
  extends Entity
{
  public static final String GPS_LAT = "gps_lat";
  public static final String GPS_LONG = "gps_long";
  public static final String TIME = "time";
  
  public Location(IValues values)
  {
    super(values);
  }
  
  public double getLat()
  {
    return getValueAsDouble("gps_lat");
  }
  
  public double getLong()
  {
    return getValueAsDouble("gps_long");
  }
  
  public long getTime()
  {
    return getValueAsLong("time");
  }
  
  public void setLatitude(double latitude)
  {
    // Doubles go through String.valueOf, so 12.5 is stored as "12.5" and read back by getLat.
    setValue("gps_lat", latitude);
  }
  
  public void setLongitude(double longitude)
  {
    setValue("gps_long", longitude);
  }
  
  public void setTime(long time)
  {
    setValue("time", time);
  }
}

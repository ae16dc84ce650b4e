/*
 * Base for API entities that keep all their fields as strings in one IValues store. Typed getters
 * hand parsing to the store, and every setter overload turns its value into a string and ends in
 * setValue(String, String), which puts it in the store. Equality works on the id, and toString
 * prints the store, not the object.
 */
package com.jalvatra.geoop.api;

public abstract class Entity
{
  private static final String ID = "id";
  public IValues values;
  
  public Entity(IValues values)
  {
    this.values = values;
  }
  
  /**
   * Equal to an entity of the same class with the same id, or to any object
   * whose string form parses to this entity's id.
   */
  public boolean equals(Object other)
  {
    boolean result = false;
    try
    {
      if (other.getClass().getName().equals(getClass().getName()))
      {
        // getId returns a primitive long, so == compares the ids by value.
        boolean sameId = ((Entity)other).getId() == getId();
        result = sameId;
      }
      else
      {
        // Any other object is compared through its string form, so a Long 42 or the string "42"
        // equals an entity with id 42; a null or unparsable argument throws, and the catch leaves
        // the result false.
        long otherId = Long.valueOf(String.valueOf(other)).longValue();
        long ownId = getId();
        if (otherId != ownId) {
          result = false;
        } else {
          result = true;
        }
      }
    }
    catch (Exception e) {}
    return result;
  }
  
  public long getId()
  {
    return getValueAsLong("id");
  }
  
  public String getValue(String key)
  {
    return this.values.getValue(key);
  }
  
  public boolean getValueAsBoolean(String key)
  {
    // Only the text "true" in any letter case counts as true; every other stored text gives false.
    return "true".equals(getValue(key).toLowerCase());
  }
  
  public double getValueAsDouble(String key)
  {
    return this.values.getValueAsDouble(key);
  }
  
  public float getValueAsFloat(String key)
  {
    return this.values.getValueAsFloat(key);
  }
  
  public Float getValueAsFloatObject(String key)
  {
    return this.values.getValueAsFloatObject(key);
  }
  
  public int getValueAsInt(String key)
  {
    return this.values.getValueAsInt(key);
  }
  
  public long getValueAsLong(String key)
  {
    return this.values.getValueAsLong(key);
  }
  
  public Long getValueAsLongObject(String key)
  {
    return this.values.getValueAsLongObject(key);
  }
  
  public IValues getValues()
  {
    return this.values;
  }
  
  /**
   * Any exception while parsing the key as an int yields 0 instead of propagating.
   */
  public int readQuickBooksFlag(String key)
  {
    try
    {
      return this.values.getValueAsInt(key);
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  
  public void setValue(String key, double value)
  {
    // The numeric overloads store String.valueOf, so 2.5 becomes "2.5".
    setValue(key, String.valueOf(value));
  }
  
  public void setValue(String key, float value)
  {
    setValue(key, String.valueOf(value));
  }
  
  public void setValue(String key, int value)
  {
    setValue(key, String.valueOf(value));
  }
  
  public void setValue(String key, long value)
  {
    setValue(key, String.valueOf(value));
  }
  
  public void setValue(String key, Object value)
  {
    // Nulls are skipped here, so an Object-typed null leaves any earlier value in place.
    setValue(key, value, false);
  }
  
  /**
   * Stores the value's string form; a null value is stored only when storeNull is set.
   */
  public void setValue(String key, Object value, boolean storeNull)
  {
    if (storeNull)
    {
      String text;
      if (value != null) {
        text = value.toString();
      } else {
        text = null;
      }
      setValue(key, text);
    }
    else if (value != null)
    {
      setValue(key, value.toString());
    }
  }
  
  public void setValue(String key, String value)
  {
    // Every setter overload ends here.
    this.values.put(key, value);
  }
  
  public void setValue(String key, boolean value)
  {
    setValue(key, String.valueOf(value));
  }
  
  public void setValues(IValues values)
  {
    // Replaces the whole store, so later getters read only the new set.
    this.values = values;
  }
  
  public String toString()
  {
    return this.values.toString();
  }
}

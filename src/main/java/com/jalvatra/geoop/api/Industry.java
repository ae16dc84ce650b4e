/*
 * Entity for an industry with an id and a name, both kept in the value store under "id" and
 * "industry_name".
 */
package com.jalvatra.geoop.api;

public class Industry
  extends Entity
{
  public static final String ID = "id";
  public static final String INDUSTRY_NAME = "industry_name";
  
  public Industry(IValues values)
  {
    super(values);
  }
  
  public long getId()
  {
    return getValueAsLong("id");
  }
  
  public String getIndustryName()
  {
    return getValue("industry_name");
  }
  
  public void setId(long id)
  {
    // The long overload stores the id as its decimal string.
    setValue("id", id);
  }
  
  public void setIndustryName(String industryName)
  {
    setValue("industry_name", industryName);
  }
}

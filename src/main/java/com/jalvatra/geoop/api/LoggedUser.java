/*
 * Entity for the signed-in user: account and personal details, feature flags and a QuickBooks
 * type, all read from the value store, plus a task list held in a separate field. One constructor
 * wraps values already received; the other builds a new Values set holding just a username and
 * password. Boolean flags count as true only when the stored text is "true" in any letter case.
 */
package com.jalvatra.geoop.api;

import com.jalvatra.geoop.api.v1.Values;

import java.util.ArrayList;

public class LoggedUser
  extends Entity
{
  public static final String ACCOUNT_ID = "account_id";
  public static final String ADMIN = "admin";
  public static final String BILLING_CUSTOMER = "billing_customer";
  public static final String COMPANY = "company";
  public static final String CONFIRM = "confirm";
  public static final String COUNTRY_CODE = "country_code";
  public static final String HASDEMODATA = "hasDemoData";
  public static final String HAS_QUICKBOOKS = "hasQBO";
  public static final String HOURLY_RATE = "hourly_rate";
  public static final String ID = "id";
  public static final String INVOICING = "invoicing";
  public static final String NAME_FIRST = "name_first";
  public static final String NAME_LAST = "name_last";
  public static final String PARTS_SEARCH = "parts_search";
  public static final String PASSWORD = "password";
  public static final String PERMISSIONS = "permissions";
  public static final String QUOTE = "quotes";
  public static final String SMS_ALLOW = "sms_allow";
  public static final String USERNAME = "username";
  public static final String VERSION = "version";
  public static final String VIEW_RATES = "view_rates";
  /**
   * Tasks live only in this field, not in the value store, so they are missing from toString.
   */
  private ArrayList<Task> tasks = new ArrayList<Task>();
  
  public LoggedUser(IValues values)
  {
    super(values);
  }
  
  public LoggedUser(String username, String password)
  {
    // Builds the store first so that the following setValue calls have somewhere to write.
    this(new Values());
    setValue("username", username);
    setValue("password", password);
  }
  
  public boolean canViewRates()
  {
    return getValueAsBoolean("view_rates");
  }
  
  public long getAccountId()
  {
    return getValueAsLong("account_id");
  }
  
  public String getComapny()
  {
    return getValue("company");
  }
  
  public String getConfirm()
  {
    return getValue("confirm");
  }
  
  public String getCountryCode()
  {
    return getValue("country_code");
  }
  
  public Float getHourlyRate()
  {
    // getValueAsFloat returns a primitive float that is boxed here, so the result is never null.
    return getValueAsFloat("hourly_rate");
  }
  
  public String getNameFirst()
  {
    return getValue("name_first");
  }
  
  public String getNameLast()
  {
    return getValue("name_last");
  }
  
  public String getPassword()
  {
    return getValue("password");
  }
  
  public int getQuickBooksType()
  {
    // Reads "hasQBO" as an int, giving 0 when parsing throws.
    return readQuickBooksFlag("hasQBO");
  }
  
  public String getSMSAllow()
  {
    return getValue("sms_allow");
  }
  
  public ArrayList<Task> getTasks()
  {
    // Returns the live list, so changes made by callers are visible here.
    return this.tasks;
  }
  
  public String getUsername()
  {
    return getValue("username");
  }
  
  public String getVersion()
  {
    return getValue("version");
  }
  
  public boolean hasBillingCustomer()
  {
    return getValueAsBoolean("billing_customer");
  }
  
  public boolean hasDemoData()
  {
    return getValueAsBoolean("hasDemoData");
  }
  
  public boolean hasInvoicingEnabled()
  {
    return getValueAsBoolean("invoicing");
  }
  
  public boolean hasQuoteEnabled()
  {
    return getValueAsBoolean("quotes");
  }
  
  public boolean isAdmin()
  {
    return getValueAsBoolean("admin");
  }
  
  public boolean searchParts()
  {
    return getValueAsBoolean("parts_search");
  }
  
  public void setTasks(ArrayList<Task> tasks)
  {
    // Replaces the list reference; passing null makes getTasks return null.
    this.tasks = tasks;
  }
}

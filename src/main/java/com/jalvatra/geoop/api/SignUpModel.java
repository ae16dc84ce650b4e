/*
 * Holds the fields of a sign-up request as typed accessors over the inherited value store. Setters
 * write straight into the store, and getters read back through the base class's string, int and
 * long conversions. The time zone is not passed in; it is filled from the device default.
 */
package com.jalvatra.geoop.api;

import java.util.TimeZone;

public class SignUpModel extends Entity {
	
	/**
	 * Keys into the inherited value store; every accessor below reads or writes one of them.
	 */
	public static final String GPS_LAT = "gps_lat";
	public static final String GPS_LONG = "gps_long";
	public static final String MOBILE = "mobile";
	public static final String NAME_FIRST = "name_first";
	public static final String NAME_LAST = "name_last";
	public static final String EMAIL = "email";
	public static final String COUNTRY_CODE = "country_code";
	public static final String TIMEZONE = "timezone";
	public static final String PASSWORD = "password";
	public static final String MOBILE_STAFF_RANGE = "mobile_staff_range";
	public static final String COMPANY= "company";
	public static final String INDUSTRY_ID= "industry_id";
	
	public SignUpModel(IValues value) {
		super(value);
	}
	
	
	public String getCompany() {
		return getValue(COMPANY);
	}
	
	public String getCountryCode() {
		return getValue(COUNTRY_CODE);
	}
	
	public String getEmail() {
		return getValue(EMAIL);
	}
	
	public String getFirstName() {
		return getValue(NAME_FIRST);
	}
	
	public long getGpsLat() {
		return getValueAsLong(GPS_LAT);
	}
	public long getGpsLong() {
		return getValueAsLong(GPS_LONG);
	}
	/**
	 * The long from getValueAsLong is boxed into a Long here.
	 */
	public Long getIndustryId() {
		return getValueAsLong(INDUSTRY_ID);
	}
	
	public String getLastName() {
		return getValue(NAME_LAST);
	}
	
	public String getMobile() {
		return getValue(MOBILE);
	}
	public int getMobileStaffRange() {
		return getValueAsInt(MOBILE_STAFF_RANGE);
	}
	
	public String getPassword() {
		return getValue(PASSWORD);
	}
	
	public void setCompany(String company) {
		setValue(COMPANY, company);
	}
	
	public void setCountryCode(String countryCode) {
		setValue(COUNTRY_CODE, countryCode);
	}
	
	public void setEmail(String email) {
		setValue(EMAIL, email);
	}
	
	
	public void setFirstName(String firstName) {
		setValue(NAME_FIRST, firstName);
	}
	
	public void setGpsLat(double gpsLat) {
		setValue(GPS_LAT, gpsLat);
	}
	
	public void setGpsLong(double gpsLong) {
		setValue(GPS_LONG, gpsLong);
	}
	
	public void setIndustryId(long industryId) {
		setValue(INDUSTRY_ID, industryId);
	}
	
	public void setLastName(String lastName) {
		setValue(NAME_LAST, lastName);
	}
	
	public void setMobile(String mobile) {
		setValue(MOBILE, mobile);
	}
	
	public void setMobileStaffRange(int mobileStaffRange) {
		setValue(MOBILE_STAFF_RANGE, mobileStaffRange);
	}
	
	public void setPassword(String password) {
		setValue(PASSWORD, password);
	}
	
	/**
	 * Stores the default zone's ID string, such as "Europe/London", so the value follows the
	 * device setting at the moment of the call.
	 */
	public void setTimeZone() {
		setValue(SignUpModel.TIMEZONE, TimeZone.getDefault().getID());
	}

}

/*
 * Read-only view of a country's JSON object. Each getter reads one key, and a missing or mistyped
 * key is logged and gives 0 or an empty string. getDisplayName joins the name and the whole-number
 * dialling code; for example, name "Foo" with code 64.0 gives "Foo (+64)".
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryInfo {

	private static final String CODE = "code", ISO = "iso", CURRENCY = "currency", NAME = "name";
	private JSONObject mData;

	public CountryInfo(JSONObject data) {
		mData = data;
	}

	private double getDouble(String key) {
		double value = 0;
		try {
			value = mData.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	private String getString(String key) {
		String value = "";
		try {
			value = mData.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	public double getCode() {
		return getDouble(CODE);
	}
	public String getCurrency(){
		return getString(CURRENCY);
	}
	
	public String getDisplayName(){
		return getName()+" (+"+getShortCode()+")";
	}
	
	public String getIso(){
		return getString(ISO);
	}
	
	public String getName(){
		return getString(NAME);
	}
	
	public String getShortCode(){
		try {
			// The int cast drops any fraction; a missing code reads as 0, giving "0".
			return String.valueOf((int)getCode());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}
}

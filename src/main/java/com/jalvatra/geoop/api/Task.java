/*
 * Task entity over the inherited values, exposing description, default description, charge rate
 * and customer; toString returns the description, so the task shows as its description wherever it
 * is turned into text.
 */
package com.jalvatra.geoop.api;

public class Task extends Entity {

	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
	public static final String DEFAULT_DESCRIPTION = "default_description";
	public static final String CHARGE_RATE = "charge_rate";
	public static final String CUSTOMER_ID = "customer";
	
	public Task(IValues value) {
		super(value);
	}

	public Float getChargeRate() {
		return getValueAsFloatObject(CHARGE_RATE);
	}
	

	public long getCustomerId() {
		// Read through getValueAsInt and widened to long on return.
		return getValueAsInt(CUSTOMER_ID);
	}


	public String getDefaultDescription() {
		return getValue(DEFAULT_DESCRIPTION);
	}

	public String getDescription() {
		return getValue(DESCRIPTION);
	}

	public void setChargerRate(float rate) {
		setValue(CHARGE_RATE, rate);
	}


	public void setCustomerId(long customerId) {
		setValue(CUSTOMER_ID, customerId);
	}


	public void setDefaultDescription(String defaultDescription) {
		setValue(DEFAULT_DESCRIPTION, defaultDescription);
	}


	public void setDescription(String description) {
		setValue(DESCRIPTION, description);
	}
	
	@Override
	public String toString() {
		return getDescription();
	}
}

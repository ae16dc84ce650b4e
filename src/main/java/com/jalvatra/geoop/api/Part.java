/*
 * Read-only view of a part record: description, item code and unit price are read from its values
 * by key, with the price parsed as a double.
 */
package com.jalvatra.geoop.api;

public class Part extends Entity {

	public static final String DESCRIPTION = "description";
	public static final String ITEM_CODE = "item_code";
	public static final String UNIT_PRICE = "unitprice";

	public Part(IValues values) {
		super(values);
	}
	
	public String getDescription() {
		return getValue(DESCRIPTION);
	}

	public String getItemCode() {
		return getValue(ITEM_CODE);
	}

	public double getUntiPrice() {
		return getValueAsDouble(UNIT_PRICE);
	}
}

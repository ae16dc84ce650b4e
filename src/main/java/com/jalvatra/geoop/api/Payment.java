/*
 * Wraps a payment record's values, exposing its name and type. setPaymentType stores the enum name
 * in lower case. getPaymentType maps the stored text back case-insensitively and falls back to
 * NORMAL for unknown text, while getPaymentTypeString returns the text unchanged.
 */
package com.jalvatra.geoop.api;

public class Payment extends Entity {
	public enum PaymentType {
		
		NORMAL, CC;
		
		/**
		 * Compares lower-cased names, e.g. "Cc" gives CC; type must not be null, since toLowerCase
		 * is called on it.
		 */
		public static PaymentType fromString(final String type) {
			for (PaymentType item : PaymentType.values()) {
				if (item.toString().toLowerCase().equals(type.toLowerCase())) {
					return item;
				}
			}
			
			return NORMAL;
		}
	}
	public static final String NAME = "name";
	public static final String TYPE = "type";

	public Payment(IValues values) {
		super(values);
	}

	public String getName() {
		return getValue(NAME);
	}

	public PaymentType getPaymentType() {
		return PaymentType.fromString(getValue(TYPE));
	}
	
	public String getPaymentTypeString() {
		return getValue(TYPE);
	}

	public void setName(String name) {
		setValue(NAME, name);
	}

	public void setPaymentType(PaymentType value) {
		setValue(TYPE, value.toString().toLowerCase());
	}

}

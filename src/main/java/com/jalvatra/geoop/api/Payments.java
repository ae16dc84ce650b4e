/*
 * MultipleEntity typed to Payment; it only hands the Getter to the superclass.
 */
package com.jalvatra.geoop.api;

public class Payments extends MultipleEntity<Payment> {

	public Payments(Getter<Payment> getter) {
		super(getter);
	}
}

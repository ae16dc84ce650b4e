/*
 * MultipleEntity typed to Part; it only hands the Getter to the superclass.
 */
package com.jalvatra.geoop.api;

public class Parts extends MultipleEntity<Part> {

	public Parts(Getter<Part> getter) {
		super(getter);
	}

}

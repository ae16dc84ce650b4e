/*
 * Collection of Task entities, supplied by the Getter passed in.
 */
package com.jalvatra.geoop.api;

public class Tasks extends MultipleEntity<Task> {

	public Tasks(Getter<Task> getter) {
		super(getter);
	}

}

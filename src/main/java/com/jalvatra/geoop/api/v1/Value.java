package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.IValue;

import java.util.Map;

/**
 * One key and value of a Values map, as Values' iterator hands them out.
 */
public class Value implements IValue {

	private final String key;
	private final String value;

	public Value(Map.Entry<String, String> entry) {
		this.key = entry.getKey();
		this.value = entry.getValue();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}

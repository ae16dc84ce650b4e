/*
 * Holds string key/value pairs in a HashMap and reads them back as typed values, falling back to
 * "" for missing keys and to 0 or null when parsing fails. The object is also its own iterator:
 * one cursor field is shared by iterator, hasNext, next and remove, so only one pass can run at a
 * time.
 */
package com.jalvatra.geoop.api.v1;

import android.text.TextUtils;

import com.jalvatra.geoop.api.IValue;
import com.jalvatra.geoop.api.IValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Values implements IValues {
	private final HashMap<String, String> hashMap;

	private Iterator<Map.Entry<String, String>> iterator;

	public Values() {
		hashMap = new HashMap<String, String>();
	}

	@Override
	public void clear() {
		hashMap.clear();
	}

	@Override
	public String getValue(String key) {
		// The map never holds an empty string, because put removes the key instead.
		return hashMap.containsKey(key) ? hashMap.get(key) : "";
	}

	@Override
	public boolean getValueAsBoolean(String key) {
		// Only the exact lowercase "true" counts; "TRUE" or "1" give false.
		return "true".equals(getValue(key));
	}

	@Override
	public double getValueAsDouble(String key) {
		try {
			return Double.valueOf(getValue(key));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public float getValueAsFloat(String key) {
		try {
			return Float.valueOf(getValue(key));
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public Float getValueAsFloatObject(String key) {
		if(getValue(key) == null) return null;
		// A missing key yields "" rather than null, which Float.valueOf rejects, so the result is
		// null.
		try {
			return Float.valueOf(getValue(key));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int getValueAsInt(String key) {
		// Fractions and out-of-range numbers fail to parse here, so "12.5" or "3000000000" give 0.
		try {
			return Integer.valueOf(getValue(key));
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public long getValueAsLong(String key) {
		try {
			return Long.valueOf(getValue(key));
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public Long getValueAsLongObject(String key) {
		if(getValue(key) == null) return null;
		try {
			return Long.valueOf(getValue(key));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean hasNext() {
		if (iterator == null) {
			iterator = hashMap.entrySet().iterator();
		}
		return iterator.hasNext();
	}

	@Override
	public Iterator<IValue> iterator() {
		// Each call restarts the shared cursor, so nested loops over the same Values, or a
		// toString call in the middle of a loop, disturb each other.
		iterator = hashMap.entrySet().iterator();
		return this;
	}

	@Override
	public void put(String key, String value) {
		// TextUtils.isEmpty is true for both null and "", so putting either deletes the key.
		if (!TextUtils.isEmpty(value))
			hashMap.put(key, value);
		else
			hashMap.remove(key);

	}

	@Override
	public void remove() {
		iterator.remove();
	}

	@Override
	public int size() {
		return hashMap.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (IValue value : this) {
			sb.append(value.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public IValue next() {
		if (iterator == null) {
			iterator = hashMap.entrySet().iterator();
		}
		return new Value(iterator.next());
	}

}

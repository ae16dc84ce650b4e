/*
 * Caches matchers in a static map keyed by class name and authority, creating each one through its
 * one-String constructor and calling instantiate once before storing it; the method is
 * synchronized so concurrent callers get the same instance.
 */
package com.jalvatra.geoopmobee.provider.sqlite;

import com.jalvatra.geoopmobee.provider.ormlite.OrmLiteUriMatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instantiated matcher per matcher class and authority.
 */
public final class SQLiteUriMatcher {

	private static final Map<String, OrmLiteUriMatcher> INSTANCES = new HashMap<>();

	private SQLiteUriMatcher() {
	}

	public static synchronized OrmLiteUriMatcher getInstance(Class<? extends OrmLiteUriMatcher> clazz,
			String authority) {
		String key = clazz.getName() + "|" + authority;
		OrmLiteUriMatcher matcher = INSTANCES.get(key);
		if (matcher == null) {
			try {
				// Needs a public constructor taking the authority; any reflective failure is
				// rethrown as IllegalArgumentException.
				matcher = clazz.getConstructor(String.class).newInstance(authority);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
			}
			matcher.instantiate();
			INSTANCES.put(key, matcher);
		}
		return matcher;
	}
}

package com.jalvatra.geoopmobee.provider.ormlite;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds content paths of one authority to the ORMLite model classes that serve them. Subclasses
 * register their paths in instantiate(); the database helper creates a table for every class
 * registered here.
 */
public abstract class OrmLiteUriMatcher {

	private final String authority;
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Class<?>> codes = new ArrayList<>();

	public OrmLiteUriMatcher(String authority) {
		this.authority = authority;
	}

	/** Registers the paths of this authority with addClass. */
	public abstract void instantiate();

	/** Binds a path such as "jobs" or "jobs/#" to the model class behind it. */
	public void addClass(String path, Class<?> clazz) {
		matcher.addURI(authority, path, codes.size());
		codes.add(clazz);
	}

	public String getAuthority() {
		return authority;
	}

	/** The model class behind the URI, or null when no registered path matches. */
	public Class<?> matchClass(Uri uri) {
		int code = matcher.match(uri);
		return code == UriMatcher.NO_MATCH ? null : codes.get(code);
	}

	/** Every registered model class, once each, in registration order. */
	public Set<Class<?>> getClasses() {
		return new LinkedHashSet<>(codes);
	}
}

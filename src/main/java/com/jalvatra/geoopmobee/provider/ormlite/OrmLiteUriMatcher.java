package com.jalvatra.geoopmobee.provider.ormlite;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ORMLite model classes behind the content paths of one authority. Subclasses register their
 * paths in instantiate(); the database helper creates a table for every class registered here.
 */
public abstract class OrmLiteUriMatcher {

	private final Set<Class<?>> classes = new LinkedHashSet<>();

	public OrmLiteUriMatcher(String authority) {
	}

	/** Registers the paths of this authority with addClass. */
	public abstract void instantiate();

	/** Binds a path such as "jobs" or "jobs/#" to the model class behind it. */
	public void addClass(String path, Class<?> clazz) {
		classes.add(clazz);
	}

	/** Every registered model class, once each, in registration order. */
	public Set<Class<?>> getClasses() {
		return classes;
	}
}

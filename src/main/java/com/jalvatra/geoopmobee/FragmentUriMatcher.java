package com.jalvatra.geoopmobee;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the fragment class that shows an intent's data URI, from paths such as "jobs" or "jobs/#"
 * registered per authority.
 */
public class FragmentUriMatcher {

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final List<Class<?>> fragments = new ArrayList<>();

	public static FragmentUriMatcher newInstance(String authority, String path, Class<?> fragment) {
		FragmentUriMatcher matcher = new FragmentUriMatcher();
		matcher.addFragment(authority, path, fragment);
		return matcher;
	}

	public void addFragment(String authority, String path, Class<?> fragment) {
		matcher.addURI(authority, path, fragments.size());
		fragments.add(fragment);
	}

	/** The match for the intent's data, or null when it has none or no path matches. */
	public FragmentMatch matchIntent(Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return null;
		}
		int code = matcher.match(data);
		return code == UriMatcher.NO_MATCH ? null : new FragmentMatch(fragments.get(code));
	}

	public static class FragmentMatch {
		private final Class<?> fragment;

		FragmentMatch(Class<?> fragment) {
			this.fragment = fragment;
		}

		/** A new instance of the matched fragment class. */
		public Object getInstance() throws ReflectiveOperationException {
			return fragment.getDeclaredConstructor().newInstance();
		}
	}
}

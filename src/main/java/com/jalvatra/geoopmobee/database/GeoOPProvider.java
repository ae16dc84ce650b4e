/*
 * Registers a content provider that serves no URIs. onCreate reports success, and query, insert,
 * update and delete each log the URI as not found, print the current stack trace and throw
 * UnsupportedOperationException. getType does not throw: it logs, dumps the stack and returns the
 * settings directory MIME type for any URI, so a caller asking only for a type still gets a value.
 */
package com.jalvatra.geoopmobee.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import roboguice.util.Ln;

public class GeoOPProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Ln.e("URI NOT FOUND: " + uri);
		Thread.dumpStack();
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		Ln.e("URI NOT FOUND: " + uri + ", DEFAULTING TO SETTINGS");
		Thread.dumpStack();
		return "vnd.android.cursor.dir/vnd.geoopmobee/settings";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Ln.e("URI NOT FOUND: " + uri);
		Thread.dumpStack();
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Ln.e("URI NOT FOUND: " + uri);
		Thread.dumpStack();
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Ln.e("URI NOT FOUND: " + uri);
		Thread.dumpStack();
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
}

package com.jalvatra.geoopmobee;

/**
 * The build's constants, as Android's build writes them; VERSION_CODE matches the manifest.
 */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.jalvatra.geoopmobee";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";

	private BuildConfig() {
	}
}

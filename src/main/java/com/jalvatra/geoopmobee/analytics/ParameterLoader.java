package com.jalvatra.geoopmobee.analytics;

/**
 * Interface capable of providing internal parameters data.
 *
 */
public interface ParameterLoader {

    /**
     * Only getInt takes a fallback. Callers of the others get the implementation's missing-value
     * result.
     */
    int getInt(String paramName, int defaultValue);
    String getString(String paramName);
    boolean getBoolean(String paramName);
}

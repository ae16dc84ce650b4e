package com.jalvatra.geoopmobee;

/**
 * Marks a fragment that edits one model object of type T.
 */
public interface DataModelFragment<T> {
}

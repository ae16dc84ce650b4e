/*
 * Declares a generic getter for whatever supplies a model of type T.
 */
package com.jalvatra.geoopmobee.jobs.visits;

public interface ModelProvider<T> {
    T getModel();
}

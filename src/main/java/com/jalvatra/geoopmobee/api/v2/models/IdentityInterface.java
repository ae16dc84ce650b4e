/*
 * Shared contract for models identified and assigned by a long id.
 */
package com.jalvatra.geoopmobee.api.v2.models;

public interface IdentityInterface {
    long getId();
    void setId(long id);
}

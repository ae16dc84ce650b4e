/*
 * Insert lifecycle hooks and a sync status setter for persisted models. The Jackson annotations
 * ignore unknown properties when reading and omit null properties when writing.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract interface Item {
    void onBeforeInsert();
    void onAfterInsert();
    void setSynchStatus(int synchStatus);
}

/*
 * Adds nothing to PagedAction, but dispatchAction tests for LocalAction before PagedAction.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public abstract class LocalAction extends PagedAction
{}

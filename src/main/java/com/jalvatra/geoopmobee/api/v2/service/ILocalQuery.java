/*
 * Empty marker sub-interface of IQuery that declares no methods.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public interface ILocalQuery extends IQuery
{}

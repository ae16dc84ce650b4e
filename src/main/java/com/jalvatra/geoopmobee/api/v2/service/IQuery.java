/*
 * Empty marker interface extended by both ILocalQuery and INetworkQuery.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public interface IQuery
{}

/*
 * Empty marker interface extended by both ILocalCommand and INetworkCommand.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public interface ICommand
{}

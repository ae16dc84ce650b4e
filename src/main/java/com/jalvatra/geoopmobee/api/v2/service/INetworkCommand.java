/*
 * Empty marker sub-interface of ICommand that declares no methods.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public interface INetworkCommand extends ICommand
{}

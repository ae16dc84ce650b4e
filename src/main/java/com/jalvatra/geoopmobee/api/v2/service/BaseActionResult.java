/*
 * Empty marker type for results handed to action completion listeners.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public interface BaseActionResult
{
}

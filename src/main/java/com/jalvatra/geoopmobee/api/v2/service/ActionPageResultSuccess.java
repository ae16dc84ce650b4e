/*
 * Success outcome of an action. Constructors without a code use 0, and none sets an action, so
 * getAction returns null for every success result.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public class ActionPageResultSuccess extends ActionPageResult
{

	public ActionPageResultSuccess(String message)
	{
		super(message, 0, false, null);
	}

	public ActionPageResultSuccess(String message, boolean displayMessage)
	{
		super(message, 0, displayMessage, null);
	}

	public ActionPageResultSuccess(String message, int code, boolean displayMessage)
	{
		super(message, code, displayMessage, null);
	}
}

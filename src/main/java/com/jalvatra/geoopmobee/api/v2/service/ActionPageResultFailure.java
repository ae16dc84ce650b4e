/*
 * Failure outcome of an action. When a constructor is not given them, the code defaults to
 * kResultCodeGenericError (1), the display flag to false and the action to null.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public class ActionPageResultFailure extends ActionPageResult
{

	/**
	 * The codes are not declared in numeric order. Success results use 0 by default, so a new
	 * failure code should not reuse 0 or any value below.
	 */
	public static final int kResultCodeGenericError = 1;
	public static final int kResultCodeAuthenticationFailed = 6;
	public static final int kResultCodeInvoiceRedirect = 7;
	public static final int kResultCodeNetworkFailure = 8;
	public static final int kResultCodeDatabaseCreateOrUpdateFailed = 4;
	public static final int kResultCodeDatabaseUpdateFailed = 5;
	public static final int kResultCodeConflictingOperation = 9;

	public ActionPageResultFailure(String message)
	{
		super(message, kResultCodeGenericError, false, null);
	}

	public ActionPageResultFailure(String message, boolean displayMessage)
	{
		super(message, kResultCodeGenericError, displayMessage, null);
	}

	public ActionPageResultFailure(String message, int code, boolean displayMessage)
	{
		super(message, code, displayMessage, null);
	}

	public ActionPageResultFailure(String message, int code, boolean displayMessage, String action)
	{
		super(message, code, displayMessage, action);
	}

}

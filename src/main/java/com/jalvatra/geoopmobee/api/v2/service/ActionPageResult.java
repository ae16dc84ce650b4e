/*
 * Immutable outcome of an action. It holds a message, a numeric code, a flag for whether to
 * display the message, and an optional action string. The static factory picks the success or
 * failure subclass from a boolean.
 */
package com.jalvatra.geoopmobee.api.v2.service;

public abstract class ActionPageResult
{
	private final String _message;
	private final int _code;
	private final boolean _displayMessage;
	private final String _action;

	public ActionPageResult(String message, int code, boolean displayMessage, String action)
	{
		_message = message;
		_code = code;
		_displayMessage = displayMessage;
		_action = action;
	}

	public static ActionPageResult getActionPageResultFromSuccessBoolean(String message, int code, boolean success, boolean displayMessage)
	{
		if (success)
			return new ActionPageResultSuccess(message, code, displayMessage);
		else
		{
			return new ActionPageResultFailure(message, code, displayMessage);
		}
	}

	public String getAction()
	{
		return _action;
	}

	/**
	 * The int field is boxed on return, so the result is never null.
	 */
	public Integer getCode()
	{
		return _code;
	}

	public String getMessage()
	{
		return _message;
	}

	public boolean isDisplayMessage()
	{
		return _displayMessage;
	}
}

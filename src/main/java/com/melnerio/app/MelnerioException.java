package com.melnerio.app;

/**
 * An error of the app's own, logged with a message.
 */
public class MelnerioException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MelnerioException(String message)
	{
		super(message);
	}
}

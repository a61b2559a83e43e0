package com.landicorp.liu.comm.api;

/**
 * Thrown by the frame parser. Error types: -1 STX, -2 length, -3 frame type, -4 LRC, -5 ETX.
 */
public class FrameParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int errorType = 0;

	public FrameParseException(String message)
	{
		super(message);
	}

	public void setErrorType(int errorType)
	{
		this.errorType = errorType;
	}

	public int getErrorType()
	{
		return errorType;
	}
}

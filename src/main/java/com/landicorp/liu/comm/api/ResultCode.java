package com.landicorp.liu.comm.api;

/**
 * An error code of the Bluetooth link with its description.
 */
public class ResultCode
{
	private int code;
	private String codeDespriction;

	public ResultCode(int code, String codeDespriction)
	{
		this.code = code;
		this.codeDespriction = codeDespriction;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public String getCodeDespriction()
	{
		return codeDespriction;
	}

	/**
	 * Sets the description of the codes the control thread reports; any other code keeps the
	 * description given.
	 */
	public void autoDespriction(int code)
	{
		switch (code)
		{
		case 5:
			codeDespriction = "Wait ACK timeout.";
			break;
		case 7:
			codeDespriction = "Frame format error.";
			break;
		case 14:
			codeDespriction = "Wait data timeout.";
			break;
		default:
			break;
		}
	}
}

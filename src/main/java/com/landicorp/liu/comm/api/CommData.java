package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * One frame's content: its type, its data (may be null) and its frame number.
 */
public class CommData
{
	private byte type;
	private List<Byte> data;
	private int frameNum = 0;

	public CommData(byte type, List<Byte> data)
	{
		this.type = type;
		this.data = data;
	}

	public byte getType()
	{
		return type;
	}

	public List<Byte> getData()
	{
		return data;
	}

	public int getFrameNum()
	{
		return frameNum;
	}

	public void setFrameNum(int frameNum)
	{
		this.frameNum = frameNum;
	}
}

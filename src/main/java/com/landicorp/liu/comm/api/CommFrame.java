package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bluetooth frame: STX 0x02, type, number (2 bytes, high first), data length (2 bytes, high
 * first), data, LRC, ETX 0x03. The LRC is the XOR of type, number, length and data bytes.
 */
public class CommFrame
{
	private byte stx = 0x02;
	private byte frameType;
	private int frameNumber;
	private int frameLength;
	private List<Byte> frameData = new ArrayList<Byte>();
	private byte frameLRC;
	private byte etx = 0x03;

	public void setSTX(byte stx)
	{
		this.stx = stx;
	}

	public byte getFrameType()
	{
		return frameType;
	}

	public void setFrameType(byte frameType)
	{
		this.frameType = frameType;
	}

	public int getFrameNumber()
	{
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber)
	{
		this.frameNumber = frameNumber & 0xFFFF;
	}

	public int getFrameLength()
	{
		return frameLength;
	}

	public void setFrameLength(int frameLength)
	{
		this.frameLength = frameLength & 0xFFFF;
	}

	public void setFrameData(List<Byte> frameData)
	{
		this.frameData = new ArrayList<Byte>(frameData);
	}

	public void setFrameLRC(byte frameLRC)
	{
		this.frameLRC = frameLRC;
	}

	public void setETX(byte etx)
	{
		this.etx = etx;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[frameData.size() + 8];
		int i = 0;
		out[i++] = stx;
		out[i++] = frameType;
		out[i++] = (byte) (frameNumber >> 8);
		out[i++] = (byte) frameNumber;
		out[i++] = (byte) (frameLength >> 8);
		out[i++] = (byte) frameLength;
		for (Byte b : frameData)
		{
			out[i++] = b;
		}
		out[i++] = frameLRC;
		out[i] = etx;
		return out;
	}
}

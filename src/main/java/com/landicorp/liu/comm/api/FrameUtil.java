package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * Packs CommData into Bluetooth frames and keeps the send frame counter. Each packed frame takes
 * the counter as its number and moves the counter on by 8 (mod 65536), so the last frame sent is
 * numbered counter - 8 and its ACK carries that number plus one.
 */
public class FrameUtil
{
	private static final int FRAME_NUMBER_STEP = 8;

	private static int sendFrameNumber = 0;

	/**
	 * Sets the first frame number to send. A frame carries its data whole, so the buffer size and
	 * the last two arguments do not change the packing.
	 */
	public static synchronized void init(int bufferSize, short firstSendFrameNumber, short firstRecvFrameNumber, byte mode)
	{
		sendFrameNumber = firstSendFrameNumber & 0xFFFF;
	}

	/**
	 * @return the number the next frame gets, 0 to 65535
	 */
	public static synchronized int getSendFrameNumber()
	{
		return sendFrameNumber;
	}

	public static synchronized void setSendFrameNumber(short frameNumber)
	{
		sendFrameNumber = frameNumber & 0xFFFF;
	}

	public static synchronized CommFrame PackBluetoothFrame(CommData commData)
	{
		List<Byte> data = commData.getData();
		int length = (data == null) ? 0 : data.size();
		CommFrame frame = new CommFrame();
		frame.setSTX((byte) 0x02);
		frame.setFrameType(commData.getType());
		frame.setFrameNumber(sendFrameNumber);
		frame.setFrameLength(length);
		byte lrc = (byte) (commData.getType() ^ (sendFrameNumber >> 8) ^ sendFrameNumber ^ (length >> 8) ^ length);
		if (data != null)
		{
			for (Byte b : data)
			{
				lrc ^= b;
			}
			frame.setFrameData(data);
		}
		frame.setFrameLRC(lrc);
		frame.setETX((byte) 0x03);
		sendFrameNumber = (sendFrameNumber + FRAME_NUMBER_STEP) & 0xFFFF;
		return frame;
	}
}

package com.landicorp.liu.comm.api;

/**
 * CRC-16/CCITT of download files: polynomial 0x1021, initial value 0, bits taken most significant
 * first, no final XOR ("123456789" gives 0x31C3).
 */
public class CRC16
{
	public short getCrc(byte[] data)
	{
		int crc = 0;
		for (byte b : data)
		{
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
			{
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}

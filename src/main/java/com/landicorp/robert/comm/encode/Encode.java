package com.landicorp.robert.comm.encode;

/**
 * Turns bytes into 16-bit audio samples.
 */
public abstract class Encode {

	/**
	 * @return the number of samples EncodeData writes for data
	 */
	public abstract int LengthOfEncodeData(byte[] data);

	/**
	 * Writes the first iLen bytes of data into lpAudioBuf from iPos.
	 * 
	 * @return the position after the last sample written
	 */
	public abstract int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen);

	/**
	 * Writes iLen samples of silence from iPos.
	 * 
	 * @return the position after the last sample written
	 */
	public abstract int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen);
}

package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Turns recorded 16-bit samples back into packets.
 */
public abstract class Decode {

	/**
	 * Takes the record rates from setting and drops any partial or undelivered packet.
	 */
	public abstract void InitDecoder(CSetting setting);

	/**
	 * Feeds recorded samples; state carries over between calls.
	 * 
	 * @return the number of decoded packets waiting in GetDecodeResult
	 */
	public abstract int DecodeDataStream(short[] data);

	/**
	 * @return the oldest decoded packet, or null when none waits
	 */
	public abstract byte[] GetDecodeResult();
}

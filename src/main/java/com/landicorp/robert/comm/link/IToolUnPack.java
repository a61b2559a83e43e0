package com.landicorp.robert.comm.link;

/**
 * Joins received sub-frames into the data sent.
 */
public interface IToolUnPack {
	/**
	 * @return 0 when the data is complete, -10 when more sub-frames are to come, -11 for a repeat of
	 *         the last sub-frame taken; else an error: -1 STX, -2 length, -3 frame type, -4 LRC,
	 *         -5 ETX, -6 a sub-frame out of sequence
	 */
	public int AddPack(CommPackage pack);

	/**
	 * @return the data joined once AddPack returned 0, else null
	 */
	public byte[] UnPackData();
}

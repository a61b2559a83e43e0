package com.landicorp.robert.comm.link;

/**
 * One audio sub-frame as sent or received: STX 0x02, type, number (2 bytes, high first), length
 * (2 bytes, high first), data, LRC, ETX 0x03. Bit 15 of the length says more sub-frames of the
 * same data follow; bits 0-14 count the data bytes. The LRC is the XOR of type, number, length
 * and data bytes. The getters read the bytes as given and give 0 or null for parts missing.
 */
public class CommPackage {
	/**
	 * Frame types: A (ACK), C (cancel), D (data), M (message), N (NAK), P (parameter), S (shutdown).
	 */
	public static final byte[] COMMPACKTYPE = { 65, 67, 68, 77, 78, 80, 83 };

	static final int HEAD_LENGTH = 6;
	static final int MORE_FLAG = 0x8000;

	private final byte[] mPackData;

	public CommPackage(byte[] data) {
		mPackData = data;
	}

	public byte getFrameType() {
		return mPackData.length > 1 ? mPackData[1] : 0;
	}

	public short getFrameNumber() {
		return (short) (mPackData.length > 3 ? ((mPackData[2] & 0xFF) << 8) | (mPackData[3] & 0xFF) : 0);
	}

	/**
	 * @return the number of data bytes
	 */
	public int getFrameLength() {
		return lengthField() & ~MORE_FLAG;
	}

	boolean hasMore() {
		return (lengthField() & MORE_FLAG) != 0;
	}

	private int lengthField() {
		return mPackData.length > 5 ? ((mPackData[4] & 0xFF) << 8) | (mPackData[5] & 0xFF) : 0;
	}

	public byte[] getFrameData() {
		int len = getFrameLength();
		if (mPackData.length < HEAD_LENGTH + len) {
			return null;
		}
		byte[] data = new byte[len];
		System.arraycopy(mPackData, HEAD_LENGTH, data, 0, len);
		return data;
	}

	/**
	 * @return the whole frame
	 */
	public byte[] getPackData() {
		return mPackData;
	}
}

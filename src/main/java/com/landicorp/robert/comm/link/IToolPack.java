package com.landicorp.robert.comm.link;

/**
 * Splits data into sub-frames.
 */
public interface IToolPack {
	/**
	 * Packs data (may be null) as frames of type packType, numbered from the context's pack number.
	 * 
	 * @return the number of sub-frames
	 */
	public int PackData(byte packType, byte[] data);

	public CommPackage GetPackByIndex(int index);
}

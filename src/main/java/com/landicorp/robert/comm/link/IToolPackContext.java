package com.landicorp.robert.comm.link;

/**
 * Packing settings.
 */
public interface IToolPackContext {
	/**
	 * Drops the packed frames and restores the default pack size and number.
	 */
	public void ResetContext();

	/**
	 * @param size the most data bytes a sub-frame carries
	 */
	public void SetPackSize(int size);

	/**
	 * @param num the number of the first sub-frame
	 */
	public void SetPackNum(short num);

	/**
	 * @return the pack number set, or after PackData the number of the last sub-frame
	 */
	public short GetPackNum();
}

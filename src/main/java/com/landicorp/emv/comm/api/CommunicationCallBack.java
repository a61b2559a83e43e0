package com.landicorp.emv.comm.api;

/**
 * Events of an open device link. The managers call these on their own threads.
 */
public interface CommunicationCallBack {
	/**
	 * The data handed to exchangeData was acknowledged by the device.
	 */
	public void onSendOK();

	/**
	 * A data frame arrived from the device.
	 */
	public void onReceive(byte[] data);

	/**
	 * A message frame arrived from the device.
	 */
	public void onProgress(byte[] message);

	/**
	 * No answer came within the exchange timeout.
	 */
	public void onTimeout();

	public void onError(int code, String details);
}

package com.landicorp.emv.comm.api;

/**
 * Events of calibrateCommParameter.
 */
public interface CalibrateParamCallback {
	/**
	 * @param percentage 0 to 1
	 */
	public void onProgress(double percentage);

	public void onInformation(String info);

	/**
	 * @param result 0 on success
	 * @param param the parameters found
	 */
	public void onComplete(int result, CommParameter param);
}

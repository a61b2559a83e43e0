package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * This Class is used to represent the fingerprint capture request.
 */
public class FprRequest implements IRequest {
	
	/**
	 * Both values default to 0 until set. Negative or zero values are accepted as they are.
	 */
	private int timeOut;
	private int noOfAttempts;

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getNoOfAttempts() {
		return noOfAttempts;
	}

	public void setNoOfAttempts(int noOfAttempts) {
		this.noOfAttempts = noOfAttempts;
	}

}

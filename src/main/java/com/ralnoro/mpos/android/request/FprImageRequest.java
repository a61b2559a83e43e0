/*
 * Holds a timeout and an attempt count as ints for a fingerprint image request; both are 0 until
 * set, and neither is range-checked.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class FprImageRequest implements IRequest {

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

package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * This Class represents the ICC RC request with its timeout.
 */

public class ICCRCRequest implements IRequest {

	/**
	 * Timeout kept as text. No number parsing or range check happens here.
	 */
	String timeOut;

	public String getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}

}

package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * This Class represents the ICC DL request with its timeout.
 */

public class ICCDLRequest implements IRequest{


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

/*
 * Holds one string, read and written through getsgTin and setsgTin.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class SGTIN_Request implements IRequest {

	String sgTin;

	public String getsgTin() {
		return sgTin;
	}

	public void setsgTin(String sgTin) {
		this.sgTin = sgTin;
	}

}

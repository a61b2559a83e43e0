package com.ralnoro.mpos.android;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * Parameter of the fingerprint-properties request (2407). RequestFactory sends only its low byte.
 */
public class FprParams implements IRequest {

	int fprParams;

	public int getFprParams() {
		return fprParams;
	}

	public void setFprParams(int fprParams) {
		this.fprParams = fprParams;
	}
}

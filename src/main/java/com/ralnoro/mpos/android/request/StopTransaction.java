/*
 * Holds one string value for a stop-transaction request, stored and returned unchanged.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class StopTransaction implements IRequest {

	String stopTransaction;

	public String getStopTransaction() {
		return stopTransaction;
	}

	public void setStopTransaction(String stopTransaction) {
		this.stopTransaction = stopTransaction;
	}
}

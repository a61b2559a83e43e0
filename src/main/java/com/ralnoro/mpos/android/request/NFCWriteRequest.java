/*
 * Holds the NFC data to write and a timeout, both as unconverted strings.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCWriteRequest implements IRequest {

	String nfcData;
	
	String timeOut;

	public String getNfcData() {
		return nfcData;
	}

	public void setNfcData(String mNfcData) {
		this.nfcData = mNfcData;
	}

	public String getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(String mTimeOut) {
		this.timeOut = mTimeOut;
	}

}

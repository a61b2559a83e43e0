/*
 * Holds NFC data and a key index as strings. nfcData is reached through getmNfcData and
 * setmNfcData.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCKeyStoreRequest implements IRequest {

	String nfcData;
	String keyIndex;
	
	public String getmNfcData() {
		return nfcData;
	}
	public void setmNfcData(String mNfcData) {
		this.nfcData = mNfcData;
	}
	public String getkeyIndex() {
		return keyIndex;
	}
	public void setkeyIndex(String keyIndex) {
		this.keyIndex = keyIndex;
	}
}

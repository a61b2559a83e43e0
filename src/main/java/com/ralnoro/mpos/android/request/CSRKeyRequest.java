/*
 * Holds key data taken from a hex string; the constructor decodes it once through
 * DataTypeConverter.hexStringToString, and getFirmwareData returns the decoded text.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CSRKeyRequest implements IRequest{
	public String firmwareKeyData;

	
	public CSRKeyRequest(String reqData) {
		String data = reqData;
		data = DataTypeConverter.hexStringToString(data);
		firmwareKeyData = data;
	}



	public String getFirmwareData() {
	
		return firmwareKeyData;
	}

}

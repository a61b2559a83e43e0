package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/** This Class helps in handling KeyInjectorRequest.
 */

public class KeyInjectorRequest implements IRequest {

	/**
	 * Public and not final, so callers can replace the decoded value after construction.
	 */
	public String firmwareKeyData;


	/** This constructor is used to
	 * get the key data which is to be injected into the Device
	 * @param reqData Request data in Hex String Format.
	 */
	public KeyInjectorRequest(String reqData) {
		// Decoding happens only here, so the field never holds the hex passed in.
		String data = reqData;
		data = DataTypeConverter.hexStringToString(data);
		firmwareKeyData = data;
	}


	/** This method is used to 
	 * get the key data.
	 * @return Key data decoded from the hex request data.
	 */
	public String getFirmwareData() {

		return firmwareKeyData;
	}

}

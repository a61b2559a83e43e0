/*
 * Turns a frame sent by the device into a PaypadRequest. The kpc type is mapped through
 * ProtocolMapping to an AppPrototcol id, and that id picks the request class that parses mKpcData;
 * the request type is looked up separately. An unknown type does not throw here: it is logged, the
 * id stays 0, no case matches, and the request carries a null object.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.request.CSRKeyRequest;
import com.ralnoro.mpos.android.request.CheckFirmwareRequest;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.KeyInjectorRequest;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

public class DeviceRequestFactory {

	/**
	 * Shared across calls and cleared before each switch, so an object built for one frame never
	 * carries over to the next.
	 */
	static IRequest requestObj;

	public static PaypadRequest getRequestObj(String mKpcRequestType,
			String mKpcData) throws Exception {

		int requestId = 0;
		
		try {

			requestId = ProtocolMapping.kpcToMap.get(mKpcRequestType)
					.intValue();
		} catch (Exception ex) {
			
			LogUtils.write("Request", "Undefined request ID " + requestId+ " " + ex.getMessage());
		}
		
		PaypadRequest request = new PaypadRequest();
		requestObj = null;

		// Only four ids assign a request object here, and every other id leaves requestObj
		// null.
		switch (requestId) {

		case AppPrototcol.LOAD_PUBLICKEYS:
			break;

		case AppPrototcol.CLEAR_PUBLICKEYS:
			break;
			
		case AppPrototcol.FINISHED_PUBLICKEYS:

			break;

		case AppPrototcol.LOAD_AIDLIST:
			break;
			
		case AppPrototcol.CLEAR_AIDLIST:
			break;
			
		case AppPrototcol.FINISHED_AIDLIST:
			break;
			
			
		case AppPrototcol.RKI_PROCESSED:

			break;

		case AppPrototcol.CHECK_FIRMWARE_UPDATE:

			requestObj = new CheckFirmwareRequest(mKpcData);

			break;

		
		case AppPrototcol.KEY_INJECTION:

			requestObj = new KeyInjectorRequest(mKpcData);

			break;

		case AppPrototcol.CSR_KEY_INJECTION:

			requestObj = new CSRKeyRequest(mKpcData);

			break;

		
		
		case AppPrototcol.DEV_POWER_STATUS:

			requestObj = new DevPowerManagement(mKpcData);

			break;

		
		}

		request.setRequestType(ProtocolMapping.kpcToRequest.get(mKpcRequestType));
		request.setRequestObj(requestObj);

		return request;
	}
}

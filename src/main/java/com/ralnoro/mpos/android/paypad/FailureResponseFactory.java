/*
 * Wraps failure data in a PayPadResponse, with the request type taken from ProtocolMapping and the
 * category from KpcProtocol.OutputType for the given key; when the data is "3939", the type is
 * left null. If building the response throws, the catch returns a fallback with code 98, a null
 * type and the category for 01, so DeviceResponse still has a response to pass on.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

public class FailureResponseFactory {

	private static IResponse responseObj;

	public static PayPadResponse getResponseObj(String requestType, String key,
			String data) throws Exception {
		try 
		{
		ProtocolMapping.kpcToMap.get(requestType);

		PayPadResponse response  = new PayPadResponse();

		responseObj = new FailureResponse(data);
		if("3939".equals(data)){
			response.setRequestType(null);
		}else{
			response.setRequestType(ProtocolMapping.kpcToRequest.get(requestType));
		}
		
		response.setCategory(KpcProtocol.OutputType.outType.get(key));

		response.setResponseObj(responseObj);

		return response;
		}
		catch (Exception e) {
			LogUtils.write("EXCEP", e.getMessage());
			PayPadResponse response  = new PayPadResponse();
			responseObj = new FailureResponse(DataTypeConverter.stringToHexString(String.valueOf(98)));

			response.setRequestType(null);
			response.setCategory(KpcProtocol.OutputType.outType.get("01"));

			response.setResponseObj(responseObj);

			return response;
		}
	}
}

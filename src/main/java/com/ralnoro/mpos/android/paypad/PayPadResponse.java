/*
 * Holds one reply from the device: its RequestType, a category string and the parsed IResponse.
 * RequestFactory.KeyListnere matches the category without case against OutputType names such as
 * "SuccessResponse", and reads the request type to decide whether the next key or AID entry goes
 * out.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IPayPadResponse;
import com.ralnoro.mpos.android.contract.IResponse;

public class PayPadResponse implements IPayPadResponse{
	
	RequestType requestType;
	String category;
	IResponse responseObj;
	
	@Override
	public RequestType getRequestType() {
		return requestType;
	}
	@Override
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	@Override
	public String getCategory() {
		return category;
	}
	@Override
	public void setCategory(String category) {
		this.category = category;
	}
	@Override
	public IResponse getResponseObj() {
		return responseObj;
	}
	@Override
	public void setResponseObj(IResponse responseObj) {
		this.responseObj = responseObj;
	}
	
	

}

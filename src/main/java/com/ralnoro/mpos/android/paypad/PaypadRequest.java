/*
 * Pairs a RequestType with a request object; because that object is itself an IRequest, a
 * PaypadRequest can wrap another request, including another PaypadRequest.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IRequest;

public class PaypadRequest implements IRequest{
	
	RequestType requestType;
	IRequest requestObj;
	@Override
	public RequestType getRequestType() {
		return requestType;
	}
	@Override
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	@Override
	public IRequest getRequestObj() {
		return requestObj;
	}
	@Override
	public void setRequestObj(IRequest requestObj) {
		this.requestObj = requestObj;
	}
	

}

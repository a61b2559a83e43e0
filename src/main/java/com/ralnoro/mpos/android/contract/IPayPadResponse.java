package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.RequestType;

/**
 * This is a Contract interface to be implemented by the IResponseProcessor class
 * On implementing this interface, classes need to propagate the message send by the MPOS device into the requester application
 *
 */
public interface IPayPadResponse {

    public RequestType getRequestType();

    public void setRequestType(RequestType requestType);

    public String getCategory();

    public void setCategory(String category);

    public IResponse getResponseObj();

    public void setResponseObj(IResponse responseObj);
}

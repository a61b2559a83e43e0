package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.paypad.PayPadResponse;

/**
 * This is a Contract interface to be implemented by the IRequestProcessor class
 * On implementing this interface, classes need to propagate the message send by the MPOS device into the requester application
 *
 */
public interface IPaypadListener {
    /**
     * This method would notify the Requests from the App to the Paypad device
     *
     */
    public void processRequest(IRequest request);
    
    
    /**
     * This method would notify the Responses from the Paypad to the App
     *
     */
    public void processResponse(PayPadResponse response);
    
}

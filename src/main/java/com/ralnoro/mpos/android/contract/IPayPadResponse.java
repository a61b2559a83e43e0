package com.ralnoro.mpos.android.contract;

/**
 * This is a Contract interface to be implemented by the IResponseProcessor class
 * On implementing this interface, classes need to propagate the message send by the MPOS device into the requester application
 *
 */
public interface IPayPadResponse {
   
}

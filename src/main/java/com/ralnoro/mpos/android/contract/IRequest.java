package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.RequestType;

/**
 * This is a Contract interface to be implemented by all Request classes
 * It represents a container for the specific requests and would be propagated by the
 * Communication Resolver/Mediator class to the POGO MPOS device
 */

public interface IRequest {

    /**
     * Interface fields are implicitly static and final, so this is always null.
     */
    public String mRequestType = null;

    /**
     * Only PaypadRequest, a request from the device, carries a type and a wrapped request. The
     * parameter classes in the request package carry neither, so they keep these defaults, which
     * hold nothing.
     */
    public default RequestType getRequestType() {
        return null;
    }

    public default void setRequestType(RequestType requestType) {
    }

    public default IRequest getRequestObj() {
        return null;
    }

    public default void setRequestObj(IRequest requestObj) {
    }
}

package com.ralnoro.mpos.android.contract;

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
    
    
}

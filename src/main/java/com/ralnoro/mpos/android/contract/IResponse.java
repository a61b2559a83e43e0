package com.ralnoro.mpos.android.contract;

/**
 * This is a Contract interface to be implemented by all Response classes.
 * It represents a container for the specific requests and would be propagated by the
 * Communication Resolver/Mediator class to the Response Processor
 *
 */

public interface IResponse {
    
}

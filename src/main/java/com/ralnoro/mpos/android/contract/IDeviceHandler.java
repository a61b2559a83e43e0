package com.ralnoro.mpos.android.contract;

/**
 * This is a Contract interface to be implemented by the IDevice Interface
 * Implementation to provide discovery results to the IDevice propagated Events
 *
 */
public interface IDeviceHandler {

    /**
     * This method would be called by the <code>IDevice</code> impl to provide the discovery
     * results to the consuming application
     *
     */
    public void discoveryComplete();
}

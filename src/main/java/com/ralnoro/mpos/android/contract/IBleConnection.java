package com.ralnoro.mpos.android.contract;

/**
 * This is a Contract class meant to provide Bluetooth Connection information to
 * the Request-erapp Class which should be aware of the Dongle Connection
 *
 */

public interface IBleConnection {
	/**
	 * The flag is a boxed Boolean, so implementations should allow for null.
	 */
	public void processBleconnection(Boolean connection, String exceptionMsg);
}

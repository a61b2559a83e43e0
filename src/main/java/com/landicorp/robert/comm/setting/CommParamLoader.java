package com.landicorp.robert.comm.setting;

/**
 * Loads and saves audio parameters as XML, in the same format as the Bluetooth ones.
 */
public class CommParamLoader<T> extends com.landicorp.liu.comm.api.CommParamLoader<T> {

	public CommParamLoader(String commName) {
		super(commName);
	}
}

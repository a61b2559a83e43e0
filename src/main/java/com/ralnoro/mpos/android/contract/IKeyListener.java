/*
 * Receives the responses that DeviceResponse routes for kpc types 2305 and 2308.
 */
package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.paypad.PayPadResponse;

public interface IKeyListener {
	public void KeyListnere(PayPadResponse mPPResponse);

}

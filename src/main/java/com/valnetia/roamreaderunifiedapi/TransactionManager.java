/*
 * Declares the transaction calls: start and stop waiting for a magnetic card swipe, and send a
 * command built from a map of parameters, with results arriving through the handler.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

public interface TransactionManager {

	public void waitForMagneticCardSwipe(DeviceResponseHandler handler);

	public void stopWaitingForMagneticCardSwipe();

	public void sendCommand(
			Map<Parameter, Object> parameters,
			DeviceResponseHandler handler);

}

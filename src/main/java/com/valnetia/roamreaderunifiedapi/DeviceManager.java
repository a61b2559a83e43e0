/*
 * Declares a reader's lifecycle and access points: set it up with a context and status handler,
 * query status, readiness and type, get its configuration and transaction managers, and search for
 * devices with a listener that cancelSearch can stop.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

public interface DeviceManager {

	public boolean initialize(Context context, DeviceStatusHandler applicationListener);
	
	public boolean release();

	public DeviceStatus getStatus() ;

	public boolean isReady();
	
	public DeviceType getType();
	
	public ConfigurationManager getConfigurationManager();
	
	public TransactionManager getTransactionnManager();

    public void searchDevices(Context context, SearchListener searchListener);

    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

    void cancelSearch();
}

/*
 * Static entry point that lists the supported reader types and maps a DeviceType to the singleton
 * manager for that reader. The list is filled once in the static block. Each call to
 * getDeviceManager first logs the API version, then switches on the type. Debug logging is turned
 * on or off through LogUtils.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class RoamReaderUnifiedAPI {

	private static List<DeviceType> supportedDevices  = new ArrayList<DeviceType>();

	private RoamReaderUnifiedAPI(){
		
	}
	
	static{
		supportedDevices.add(DeviceType.G4x);
		supportedDevices.add(DeviceType.RP100x);
		supportedDevices.add(DeviceType.RP350x);
		supportedDevices.add(DeviceType.RP750x);
		supportedDevices.add(DeviceType.G2x);
	}
	
	public static List<DeviceType> getSupportedDevices(){
		// The same list object is returned each time, so a change made by one caller is seen by
		// all later callers.
		return supportedDevices; 
		
	}
	
	public static DeviceManager getDeviceManager(DeviceType deviceType){
		LogUtils.write("RoamReaderUnifiedAPI", "API version::"+getApiVersion() );
		
		DeviceManager deviceManager = null;
		
		// The null check must come before the switch, since switching on a null enum throws; null
		// returns null after the version has been logged.
		if(deviceType == null){
			return null;
		}
		
		switch(deviceType){
		
			case G2x:
				deviceManager = G2XDeviceManager.getInstance();
				break;
				
			case G4x:
				deviceManager = G4XDeviceManager.getInstance();
				break;
				
			case RP100x:
				deviceManager = RP100xDeviceManager.getInstance();
				break;
				
			case RP350x:
				deviceManager =  RP350XDeviceManager.getInstance();
				break;
				
			case RP750x:
				deviceManager = RP750XDeviceManager.getInstance();
				break;
				
			// Reached only by a type that has no case above.
			default:
				deviceManager = null;
		}
		
		return deviceManager;
	}
	
	public static void enableDebugLogging(boolean isEnabled){
		LogUtils.enableLogging(isEnabled);
	}
	
	public static String getApiVersion() {
		// The version string that getDeviceManager writes to the log.
		return "1.3.4";
	}
}

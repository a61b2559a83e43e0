/*
 * Decodes a hex request into a device status string.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class DevPowerManagement implements IRequest {
   
	/**
	 * The field is static and shared by all instances. It reads "0" until the first construction,
	 * and each new instance overwrites it for every other instance.
	 */
	public static String devStatus = "0";
	
	public DevPowerManagement(String reqData) {
		System.out.println("Data : "+reqData);
		String data = reqData;
		data = DataTypeConverter.hexStringToString(data);
		devStatus = data;
	}


	public String getDeviceStatus() {
		
		return devStatus;
	}


	
	
}

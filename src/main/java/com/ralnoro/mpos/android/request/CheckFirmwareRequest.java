/*
 * Parses a hex-encoded, pipe-separated request into update type, device type and version.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CheckFirmwareRequest implements IRequest{
	
	private String updateType;
	

	
	private String deviceType;
	
	private String version;
	
	// request data is hex encoded "updateType|deviceType|version"
	public CheckFirmwareRequest(String reqData) {
		System.out.println("requestData : "+reqData);
		String data = reqData;
		data = DataTypeConverter.hexStringToString(data);
		// The pipe is escaped because split takes a regular expression. Trailing empty fields are
		// dropped, so "A|B|" yields two parts and every field stays null. With "A|B|C|D", the
		// fourth part is ignored.
		String[] data_array = data.split("\\|");
		if(data_array.length>=3)
		{
		

		this.updateType=data_array[0];
		
		this.deviceType=data_array[1];
		this.version=data_array[2];
		}
		
	
		
	}
	
	public String getUpdateType() {
		return updateType;
	}
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}
	
	
	
	

}

/*
 * Describes one found device by channel, name and identifier, and lets it cross an Android Parcel.
 * writeToParcel and CREATOR must keep the same field order: channel as a Serializable, then name,
 * then identifier. Any of the three may be null; searchDevices reports an audio-jack device with
 * null name and identifier.
 */
package com.landicorp.emv.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

public class DeviceInfo implements Parcelable {
    /**
     * 通讯通道
     */
	private DeviceCommunicationChannel mDevChannel = null;
	/**
	 * 设备名称
	 */
	private String mName = null;
	/**
	 * 设备标识
	 */
	private String mIdentifier = null;

	public String getName(){
		return mName;
	}

	public void setName(String name){
		mName = name;
	}

	public  String getIdentifier(){
		return mIdentifier;
	}

	public void setIdentifier(String identifier){
		mIdentifier = identifier;
	}

	public DeviceCommunicationChannel getDevChannel() {
		return mDevChannel;
	}

	public void setDevChannel(DeviceCommunicationChannel mDevChannel) {
		this.mDevChannel = mDevChannel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// The enum goes through writeSerializable, so a null channel survives the round trip.
		dest.writeSerializable(mDevChannel);
		dest.writeString(mName);
		dest.writeString(mIdentifier);

	}

	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>()
	{

		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			DeviceInfo devInfo = new DeviceInfo();
			// Reads in the order writeToParcel wrote; reordering either side mixes up the fields.
			devInfo.setDevChannel((DeviceCommunicationChannel) source.readSerializable());
			devInfo.setName(source.readString());
			devInfo.setIdentifier(source.readString());
			return devInfo;
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}

	};


}

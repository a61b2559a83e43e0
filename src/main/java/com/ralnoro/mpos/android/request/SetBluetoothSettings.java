/*
 * Holds a Bluetooth name string for a settings request, stored as given.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class SetBluetoothSettings implements IRequest {

	String bluetoothName;

	public String getBluetoothName() {
		return bluetoothName;
	}

	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}
}

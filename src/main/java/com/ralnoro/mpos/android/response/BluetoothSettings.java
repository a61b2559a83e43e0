package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

/**
 * The device's Bluetooth settings reply (0031), decoded from hex into plain text.
 */
public class BluetoothSettings implements IResponse {

    String bluetoothName;

    public BluetoothSettings(String kpcResponse) {
        bluetoothName = DataTypeConverter.hexStringToString(kpcResponse);
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
